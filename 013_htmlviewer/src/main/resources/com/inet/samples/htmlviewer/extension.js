/**
 * Sample extension of the HTML viewer: adds a button that opens the shown report in a new browser window.
 */
( function() {
    function addButton() {
        var button = document.createElement( 'button' );
        button.textContent = 'Open in new window';
        button.style.position = 'fixed';
        button.style.top = '4px';
        button.style.right = '4px';
        button.onclick = function() {
            window.open( window.location.href, '_blank' );
        };
        document.body.appendChild( button );
    }

    if( document.readyState === 'loading' ) {
        document.addEventListener( 'DOMContentLoaded', addButton );
    } else {
        addButton();
    }
} )();
