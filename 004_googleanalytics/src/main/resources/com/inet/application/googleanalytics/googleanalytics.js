/**
 * Google Analytics for the remote GUI. If a tracking id is configured (set by the runtime data in front of this script
 * as googleAnalyticsId), gtag.js is loaded with it and every page change of the GUI is reported as a page view.
 */
( function() {
    if( typeof googleAnalyticsId === 'undefined' || !googleAnalyticsId ) {
        return;
    }
    var script = document.createElement( 'script' );
    script.async = true;
    script.src = 'https://www.googletagmanager.com/gtag/js?id=' + encodeURIComponent( googleAnalyticsId );
    document.head.appendChild( script );

    window.dataLayer = window.dataLayer || [];
    window.gtag = function() {
        window.dataLayer.push( arguments );
    };
    gtag( 'js', new Date() );
    gtag( 'config', googleAnalyticsId );

    // the pages of the GUI change with the hash of the URL
    window.addEventListener( 'hashchange', function() {
        gtag( 'event', 'page_view', { page_location: window.location.href, page_title: document.title } );
    } );
} )();
