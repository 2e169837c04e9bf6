/**
 * Renders the pages of the document of the PDF viewer, one canvas per page.
 */
var PDFViewerRenderer = {
    /**
     * Renders all pages of the document of a model into a container, in order.
     * @param model the model
     * @param container the element of the pages
     * @return a promise that is resolved when the pages are rendered
     */
    render: function( model, container ) {
        var generation = ++model.generation;
        container.innerHTML = '';
        var chain = Promise.resolve();
        for( var i = 1; i <= model.document.numPages; i++ ) {
            chain = chain.then( this.renderPage.bind( this, model, i, container, generation ) );
        }
        return chain;
    },

    /**
     * Renders one page into a new canvas at the end of a container.
     * @param model the model
     * @param pageNumber the number of the page, starting at 1
     * @param container the element of the pages
     * @param generation the rendering that this page belongs to
     * @return a promise that is resolved when the page is rendered
     */
    renderPage: function( model, pageNumber, container, generation ) {
        return model.document.getPage( pageNumber ).then( function( page ) {
            if( generation !== model.generation ) {
                return;
            }
            var viewport = page.getViewport( { scale: model.scale } );
            var canvas = document.createElement( 'canvas' );
            canvas.className = 'pdfviewer-page';
            canvas.width = viewport.width;
            canvas.height = viewport.height;
            container.appendChild( canvas );
            return page.render( { canvasContext: canvas.getContext( '2d' ), viewport: viewport } ).promise;
        } );
    }
};
