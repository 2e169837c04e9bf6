/**
 * Loads the documents of the PDF viewer with pdf.js.
 */
var PDFViewerFactory = {
    /**
     * Loads the document of a model.
     * @param model the model, its document is set
     * @return a promise of the model
     */
    load: function( model ) {
        return pdfjsLib.getDocument( model.file ).promise.then( function( doc ) {
            model.document = doc;
            return model;
        } );
    }
};
