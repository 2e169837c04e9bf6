package com.inet.remote.gui.modules.adhoc;

/**
 * Utility to build html code for preview output.<br>
 */
public class PreviewHtmlBuilder {

    /**
     * The url must already carry a query string, because a page selection is appended as "&page=N"
     * and not with "?".
     */
    private final String url;

    /**
     * Creates a new instance of the builder with the given content download
     * link
     * 
     * @param url
     *            the url from wherer the content should be loaded
     */
    public PreviewHtmlBuilder( final String url ) {
        this.url = url;
    }

    /**
     * Creates the HTML fragment/content part <body></body> of the HTML page to
     * display the specified content.
     * 
     * @param type
     *            the content type (not the mime type). like: pdf
     * @param pageNo
     *            the page number to select in the content. Use 0 or -1 to
     *            choose the first page or if the output is not a page based
     *            format.
     * @return HTML fragment to display the content in text form
     */
    public String toHtmlFragment( final String type, final int pageNo ) {
        // Matched case-sensitively, unlike the other types. The hidden image still requests the
        // url, so the preview request starts while the prompt text is shown.
        if ("prompt".equals( type )) {
            return "<h3><b>Preparing Prompts...</b><img style=\"visibility: hidden;\" src=\"" + url
                    + (pageNo > 0 ? "&page=" + pageNo : "") + "\"></h3>";
        }
        if ("pdf".equalsIgnoreCase( type )) {
            return "<object data=\"" + url + "\" type=\"application/pdf\" width=\"99%\" height=\"99%\">Missing PDF Plugin</object>";
        }
        if( "error".equalsIgnoreCase( type ) ) {
            return "<div style=\"padding:10px; text-align:center;\">&nbsp;</div>";
        }
        // Any other type, including an unknown one, is shown as an image. The border appears only
        // once the image has loaded. A pageNo of 0 or less adds no page parameter; pageNo 3
        // appends "&page=3".
        return "<div style=\"padding:10px; text-align:center;\"><img onload=\"this.style.border='1px solid #444444';\" src=\"" + url //$NON-NLS-1$ //$NON-NLS-2$
                + (pageNo > 0 ? "&page=" + pageNo : "") + "\"></div>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /**
     * Creates the a full HTML page to display the specified content.
     * 
     * @param type
     *            the content type (not the mime type). like: pdf.
     * @param pageNo
     *            the page number to select in the content. Use 0 or -1 to
     *            choose the first page or if the output is not a page based
     *            format.
     * @return full HTML page to display the content
     */
    public String toHtmlPage( final String type, final int pageNo ) {
        final StringBuilder code = new StringBuilder();
        code.append( "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n" ); //$NON-NLS-1$
        code.append( "<html>" ); //$NON-NLS-1$
        code.append( "<head>" ); //$NON-NLS-1$
        code.append( "<title>Preview SnapShot</title>" ); //$NON-NLS-1$
        code.append( "</head>" ); //$NON-NLS-1$
        // The body fills the window, so the 99% size of the pdf object is relative to the whole
        // page.
        code.append( "<body style=\"width:100%; height:100%; padding: 0px; margin: 0px;\">" ); //$NON-NLS-1$
        code.append( toHtmlFragment( type, pageNo ) );
        code.append( "</body>" );  //$NON-NLS-1$
        code.append( "</html>" );  //$NON-NLS-1$
        return code.toString();
    }

}
