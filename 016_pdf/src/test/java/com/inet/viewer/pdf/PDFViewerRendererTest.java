/*
 * Loads the PDF viewer together with the remote GUI, theme, reporting and help plugins, and checks
 * its role as the "pdfviewer" renderer. It checks the page the to-client command writes for a
 * report and the error data for a prompt warning. It also checks the forwarding of /pdfviewer to
 * /report, the PDF export served from /report, and the help set the viewer registers.
 */
package com.inet.viewer.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProvider;
import com.inet.report.PromptRequestWarning;
import com.inet.report.cache.Cache;
import com.inet.report.renderer.api.RendererFactory;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The PDF viewer as renderer of reports, loaded with the stand-ins "remotegui", "theme", "reporting" and
 * "help" by the plugin manager from the class path.
 */
public class PDFViewerRendererTest
{

    @BeforeAll
    static void loadPlugins( @TempDir Path dir ) throws Exception
    {
        ViewerRequests.loadPlugins( dir, "com.inet.remote.gui.RemoteGuiServerPlugin", "com.inet.shared.plugins.theme.server.ThemeServerPlugin",
                                    "com.inet.report.ReportingServerPlugin", "com.inet.help.HelpServerPlugin", PDFViewerServerPlugin.class.getName() );
    }

    @Test
    public void reportInViewer() throws Exception
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        RendererFactory factory = spm.getSingleInstanceByName( RendererFactory.class, "pdfviewer", false );
        Properties props = new Properties();
        props.setProperty( "report", "sales.rpt" );
        // Only "report" is put into props; the "export_fmt" that the page must contain comes from
        // the factory's handling of the same props.
        factory.decodeContentTypeAndFormat( "pdfviewer", props );
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Request path and servlet path are both /report, so the request has no path info; body
        // serves both as the response stream and as the output argument.
        factory.getToClientCmd( "pdfviewer" ).handle( new Cache(), ViewerRequests.request( "/report", "/report" ), ViewerRequests.response( body ), body, null,
                                                       props, null, null );
        String page = body.toString( StandardCharsets.UTF_8 );
        // the report is shown as its PDF export, without the viewer ("init") that would show itself
        assertTrue( page.contains( "\"report\":\"sales.rpt\"" ) && page.contains( "\"export_fmt\":\"pdf\"" ) && !page.contains( "\"init\"" ), page );
        // A PromptRequestWarning must give exactly this JSON, with no further fields.
        assertEquals( "{\"needsPrompts\":true}", new String( factory.getErrorData( new PromptRequestWarning( "prompts" ), props ), StandardCharsets.UTF_8 ) );

        // a bare /pdfviewer is forwarded to /report, which shows the report in the default renderer, this viewer; the
        // viewer fetches the PDF export from /report
        String forwarded = ViewerRequests.get( "/pdfviewer?report=sales.rpt" );
        assertTrue( forwarded.contains( "var PROPS = {" ) && forwarded.contains( "\"report\":\"sales.rpt\"" ), forwarded );
        // A PDF file begins with "%PDF", so this checks that /report answers with the export
        // itself rather than a page.
        assertTrue( ViewerRequests.get( "/report?report=sales.rpt&export_fmt=pdf" ).startsWith( "%PDF" ) );

        // The null check skips help providers without a help set before its path is read.
        assertTrue( spm.get( HelpProvider.class ).stream().anyMatch( help -> help.getHelpSet() != null && help.getHelpSet().getPath().endsWith( "/javaviewer.hs" ) ) );
    }
}
