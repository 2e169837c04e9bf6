/**
 * Embedded mode of the remote GUI: if the page is shown inside a frame of another page, or the URL has the parameter
 * "embedded" (other than "embedded=false"), the page gets the class "embedded", under which embeddedMode.css hides
 * the GUI's own header and navigation.
 */
( function() {
    var param = new URLSearchParams( window.location.search ).get( 'embedded' );
    var embedded = param !== null ? param !== 'false' : window !== window.top;
    if( embedded ) {
        document.documentElement.classList.add( 'embedded' );
    }
} )();
