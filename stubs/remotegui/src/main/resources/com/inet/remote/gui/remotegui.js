/**
 * Base of remotegui.lib.js: the client messages that the i18n block of each combined file adds with addI18n, and
 * msg( key ) to read them.
 */
var i18n = {};

function addI18n( messages ) {
    for( var key in messages ) {
        i18n[key] = messages[key];
    }
}

function msg( key ) {
    return key in i18n ? i18n[key] : key;
}
