/*
 * Serves the PDF viewer's Angular page. handleGet builds module metadata from the HTML template
 * plus three script bundles that the plugin registers, has fillReplacements fill the template
 * variables, and then serves the template. fillReplacements is the protected hook that
 * PDFViewerReportServlet overrides to use report properties instead of the request parameter.
 */
package com.inet.viewer.pdf;

import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;

import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * PDF Viewer servlet
 * 
 */
public class  PDFViewerServlet extends AngularApplicationServlet
{

    /**
     * Creates a new instance.
     */
    public PDFViewerServlet()
    {
        // "/pdfviewer" becomes the servlet path that getPath returns, which handleGet passes to
        // the module metadata.
        super( "/pdfviewer" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings(value = "UNVALIDATED_REDIRECT", justification = "Redirect is created by custom code without user interaction.")
    public void handleGet( HttpServletRequest request, HttpServletResponse response, String path, HashMap<String, String> replacements ) throws IOException
    {
        ModuleMetaData mmd = new ModuleMetaData( getPath(),
            PDFViewerServlet.class.getResource( "/com/inet/viewer/pdf/client/pdfviewer.angular.html" ) );
        // Turns on HTML5 mode URLs for the module.
        mmd.setHtml5ModeURLS( true );
        // Script order matters: the PDF.js bundle with its glue module comes first, then the
        // viewer component, then the app bundle that depends on both.
        mmd.addJsPath( "pdfviewer.dep.mjs" );
        mmd.addJsPath( "pdfviewer.viewer.mjs" );
        mmd.addJsPath( "pdfviewer.app.js" );
        // fillReplacements requires a non-null map, so a missing map is replaced by an empty one
        // before it is filled.
        if( replacements == null )
        {
            replacements = new HashMap<>();
        }
        fillReplacements( request, replacements );
        AngularContentService.serveTemplate( request, response, replacements, mmd );
    }

    /**
     * Fill properties that are added into the js-code of the viewer.
     *
     * @param request servlet request
     * @param replacements variables for the template, will be filled here
     */
    protected void fillReplacements( final HttpServletRequest request, @Nonnull HashMap<String, String> replacements )
    {
        Properties props = new Properties();
        // The pdffile parameter goes into PROPS only when it is non-empty, HTML-decoded first;
        // otherwise PROPS is still written, just without a pdffile key.
        String file = request.getParameter( "pdffile" );
        if(!StringFunctions.isEmpty( file ))
        {
            props.put( "pdffile", StringFunctions.decodeHTML( file ) );
        }
        replacements.put( "PROPS", "var PROPS = " + new Json().toJson( props ) + ";" );
        // In the standalone viewer PROMPT is always an empty JavaScript array.
        replacements.put( "PROMPT", "var PROMPT = new Array();" );
    }

}
