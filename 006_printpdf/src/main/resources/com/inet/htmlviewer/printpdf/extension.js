/**
 * Print via PDF for the HTML viewer: the print action does not print the HTML pages of the viewer but exports the
 * report to PDF (export_fmt=pdf) into a hidden frame and prints that document.
 */
( function() {
    window.print = function() {
        var url = window.location.href.replace( /#.*$/, '' );
        url += ( url.indexOf( '?' ) < 0 ? '?' : '&' ) + 'export_fmt=pdf';
        var frame = document.createElement( 'iframe' );
        frame.style.position = 'absolute';
        frame.style.width = '0';
        frame.style.height = '0';
        frame.style.border = '0';
        frame.onload = function() {
            frame.contentWindow.focus();
            frame.contentWindow.print();
        };
        frame.src = url;
        document.body.appendChild( frame );
    };
} )();
