/**
 * The model of the PDF viewer: the file to show, the loaded document and the zoom.
 * @param props the properties of the page (PROPS): "pdffile", the URL of the PDF file, or the properties of a
 *            report whose PDF export is shown
 */
function PDFViewerModel( props ) {
    var file = props.pdffile;
    if( !file && props.report ) {
        var params = new URLSearchParams( props );
        params.set( 'export_fmt', 'pdf' );
        file = 'report?' + params;
    }
    this.file = file;
    this.document = null;
    this.scale = 1.5;
    // counts the renderings, a rendering stops when a newer one has started
    this.generation = 0;
}
