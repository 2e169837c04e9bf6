/**
 * The controller of the PDF viewer page: loads the file of PROPS, shows its details and pages and zooms.
 */
var PDFViewerController = {
    /**
     * Starts the viewer, called when pdf.js is loaded.
     */
    start: function() {
        var model = new PDFViewerModel( PROPS );
        var pages = document.getElementById( 'pdfviewer-pages' );
        PDFViewerController.translate( document );
        if( !model.file ) {
            pages.textContent = msg( 'pdfviewer.nofile' );
            return;
        }
        document.getElementById( 'pdfviewer-file' ).textContent = model.file;
        document.getElementById( 'pdfviewer-zoomin' ).onclick = function() {
            model.scale *= 1.25;
            PDFViewerRenderer.render( model, pages );
        };
        document.getElementById( 'pdfviewer-zoomout' ).onclick = function() {
            model.scale /= 1.25;
            PDFViewerRenderer.render( model, pages );
        };
        PDFViewerFactory.load( model ).then( function() {
            PDFViewerController.showDetails( model );
            return PDFViewerRenderer.render( model, pages );
        } ).catch( function( e ) {
            pages.textContent = msg( 'pdfviewer.error' ) + ' ' + e.message;
        } );
    },

    /**
     * Shows the details of the document with the template pdfviewer.details.html.
     * @param model the model with the loaded document
     */
    showDetails: function( model ) {
        fetch( 'remotegui/pdfviewer.details.html' ).then( function( response ) {
            return response.text();
        } ).then( function( html ) {
            var details = document.getElementById( 'pdfviewer-details' );
            details.innerHTML = html;
            PDFViewerController.translate( details );
            details.querySelector( '.pdfviewer-details-file' ).textContent = model.file;
            details.querySelector( '.pdfviewer-details-pages' ).textContent = model.document.numPages;
        } );
    },

    /**
     * Sets the texts of the elements with the attribute data-msg and the tooltips of those with data-msg-title.
     * @param root the element to translate
     */
    translate: function( root ) {
        root.querySelectorAll( '[data-msg]' ).forEach( function( element ) {
            element.textContent = msg( element.getAttribute( 'data-msg' ) );
        } );
        root.querySelectorAll( '[data-msg-title]' ).forEach( function( element ) {
            element.title = msg( element.getAttribute( 'data-msg-title' ) );
        } );
    }
};
