/*
 * Plugs the PDF viewer into report rendering as the output format "pdfviewer".
 * decodeContentTypeAndFormat sets PDF as the export format while the response content stays HTML.
 * getToClientCmd returns this object, so the engine calls handle, which checks the report
 * properties, stores them on the request as "reportProps" and passes the request to the shared
 * servlet, where they fill the page. getDocumentWriter gives a PDF writer with a default
 * configuration, and a prompt warning is turned into a small JSON error body.
 */
package com.inet.viewer.pdf.renderer;

import com.inet.lib.json.Json;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.report.PromptRequestWarning;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.pdf.PDFConfig;
import com.inet.report.renderer.pdf.PDFDocumentWriter;
import com.inet.report.util.EngineUtils;
import com.inet.report.util.SupplierWithException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Renderer for PDF Viewer.
 */
public class PDFViewerRendererFactory implements RendererFactory, ToClientCmd {

    /**
     * Set only in the constructor; the plugin passes in the same PDFViewerReportServlet that it
     * also registers as a plugin servlet.
     */
    private AngularApplicationServlet servlet;

    /**
     * Creates a new instance.
     * @param servlet servlet
     */
    public PDFViewerRendererFactory(AngularApplicationServlet servlet) {
        this.servlet = servlet;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getExtensionName() {
        return "pdfviewer";
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getDisplayName() {
        return "PDF Viewer";
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getMimeType() {
        return "text/html; charset=utf-8";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void decodeContentTypeAndFormat( @Nonnull String fmt, @Nonnull Properties props ) throws ReportException {
        // The fmt argument is not read: every request in this format becomes a PDF export whose
        // visible response is the HTML viewer page.
        props.put( "init", "pdfviewer" );
        props.put( "export_fmt", "pdf" );
        props.put( "content", "text/html; charset=utf-8" );
    }
    
    /**
     * {@inheritDoc}
     */

    @Nullable
    @Override
    public ToClientCmd getToClientCmd( @Nonnull String format )
    {
        // The same instance serves every format string, so handle below is always the command that
        // runs.
        return this;
    }

    /**
     * {@inheritDoc}
     */

    @Nullable
    @Override
    public DocumentWriter getDocumentWriter( @Nonnull String format )
    {
        // Each call returns a new writer with a default PDFConfig, whatever the format string.
        return new PDFDocumentWriter( new PDFConfig() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handle( @Nonnull Cache cache, @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull OutputStream out, @Nonnull SupplierWithException<ReportCacheKey> reportCacheKeySupplier, @Nonnull Properties props, @Nullable String jsonPrompts, @Nullable PropertiesChecker checker )
        throws Exception
    {
        try
        {
            // Null request or response objects fail here with a NullPointerException before any
            // cache or engine work.
            Objects.requireNonNull(req);
            Objects.requireNonNull(resp);
            // The results of these two calls are not kept; any exception they throw propagates, so
            // the page is served only if both succeed.
            cache.createKey( props, checker, req );
            EngineUtils.createReportGenerator(props, checker, Cache.getEngineFactory(), req);
            // PDFViewerReportServlet reads this attribute name to decide between forwarding and
            // rendering, and to fill PROPS.
            req.setAttribute("reportProps", props);
            servlet.service(req, resp);
        }
        catch ( ServletException e)
        {
            // Only ServletException is wrapped in an IOException; other exceptions leave the
            // method unchanged.
            throw new IOException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public byte[] getErrorData( Throwable id, Properties props )
    {
        // Errors other than PromptRequestWarning get the interface's default error data; a prompt
        // warning instead yields the bytes of a JSON object whose needsPrompts key is true.
        if(!(id instanceof PromptRequestWarning))
        {
            return RendererFactory.super.getErrorData( id, props );
        }
        Json json = new Json();
        return json.toJson(Map.of("needsPrompts", true)).getBytes();
    }
}
