/**
 * The "Current Time" application of the remote GUI: adds its entry to the menu and a page that shows the current
 * time of the server, asked every second from the application's servlet (SampleApplicationHandler).
 */
( function() {
    function start() {
        var entry = document.createElement( 'a' );
        entry.href = '#currenttime';
        entry.textContent = 'Current Time';
        document.getElementById( 'menu' ).appendChild( entry );

        var page = document.createElement( 'section' );
        page.id = 'currenttime';
        document.getElementById( 'content' ).appendChild( page );

        function poll() {
            // the servlet lies beside the remote GUI: /currenttime next to /remotegui/
            fetch( new URL( '../currenttime', document.baseURI ) ).then( function( response ) {
                return response.json();
            } ).then( function( data ) {
                page.textContent = 'Server time: ' + data.time;
            } ).catch( function( error ) {
                page.textContent = error;
            } );
        }
        poll();
        setInterval( poll, 1000 );
    }

    if( document.readyState === 'loading' ) {
        document.addEventListener( 'DOMContentLoaded', start );
    } else {
        start();
    }
} )();
