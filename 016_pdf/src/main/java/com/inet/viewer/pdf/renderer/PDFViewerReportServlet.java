/*
 * Variant of the viewer servlet used when the reporting plugin is loaded: the page's PROPS come
 * from the report properties that PDFViewerRendererFactory stores on the request, not from the
 * pdffile parameter. A request whose servlet path is /pdfviewer and that carries no such
 * properties is forwarded to /report. Any other request renders the page through the parent.
 */
package com.inet.viewer.pdf.renderer;

import com.inet.http.PluginDispatcherServlet;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.json.Json;
import com.inet.report.ReportKeyFactory;
import com.inet.report.util.RenderDataUtils;
import com.inet.report.util.ReportKeyUtils;
import com.inet.viewer.pdf.PDFViewerServlet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * This class is used to provide the pdf viewer in a reporting server.
 *
 */
@SuppressWarnings("serial")
public class PDFViewerReportServlet extends PDFViewerServlet {

    @Override
    @SuppressFBWarnings(value = "UNVALIDATED_REDIRECT", justification = "Redirect is created by custom code without user interaction.")
    public void handleGet(HttpServletRequest request, HttpServletResponse response, String path, HashMap<String, String> replacements) throws IOException {
        // Set by PDFViewerRendererFactory.handle before it calls service on this servlet.
        Properties reportProps = (Properties) request.getAttribute("reportProps");
        // Both conditions must hold to forward: a direct request to /pdfviewer without report
        // properties goes to /report, while a request dispatched from the renderer factory has the
        // attribute set and is rendered.
        if(reportProps == null && "/pdfviewer".equals( request.getServletPath() )) {
            try
            {
                PluginDispatcherServlet.forward("/report", request, response);
            }
            catch ( ServletException e)
            {
                throw new IOException(e);
            }
        } else {
            super.handleGet(request, response, path, replacements);
        }
    }

    @Override
    protected void fillReplacements(final HttpServletRequest request, @Nonnull HashMap<String, String> replacements)
    {
        // Without the attribute an empty Properties object is used, so PROPS and PROMPT are still
        // written.
        Properties props = (Properties) request.getAttribute("reportProps");
        if(props == null)
        {
            props = new Properties();
        }
        // Properties are decoded first, then every key for which isNotInKeys is true is removed;
        // both steps edit the Properties object stored on the request, not a copy.
        ReportKeyFactory.decodeProps( props );
        props.entrySet().removeIf( e -> ReportKeyUtils.isNotInKeys( e.getKey().toString() ) );
        replacements.put( "PROPS", "var PROPS = " + new Json().toJson( props ) + ";" );
        // PROMPT is built from the request that SessionStore returns, not from the request
        // argument.
        replacements.put( "PROMPT", RenderDataUtils.getViewerPrompt( SessionStore.getHttpServletRequest() ) );
    }
}
