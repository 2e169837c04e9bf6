package com.inet.viewer.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.http.PluginDispatcherServlet;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProvider;
import com.inet.plugin.veto.VetoManager;
import com.inet.report.PromptRequestWarning;
import com.inet.report.cache.Cache;
import com.inet.report.renderer.api.RendererFactory;

import jakarta.servlet.ServletConfig;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The PDF viewer as renderer of reports (job P16), loaded with the stand-ins "remotegui", "theme", "reporting" and
 * "help" by the plugin manager from the class path.
 */
public class PDFViewerRendererTest
{

    @BeforeAll
    static void loadPlugins( @TempDir Path dir ) throws InterruptedException
    {
        // the data and preferences stay in the folders of the build (target/): the search indexes and event logs are
        // written in the background after the test, while the temporary folder would be deleted
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.setPluginDir( dir.toString() );
        spm.addExtractedPlugin( "com.inet.remote.gui.RemoteGuiServerPlugin" );
        spm.addExtractedPlugin( "com.inet.shared.plugins.theme.server.ThemeServerPlugin" );
        spm.addExtractedPlugin( "com.inet.report.ReportingServerPlugin" );
        spm.addExtractedPlugin( "com.inet.help.HelpServerPlugin" );
        spm.addExtractedPlugin( PDFViewerServerPlugin.class.getName() );
        spm.init();
        // the server is ready when its vetoes, e.g. the building of the search indexes, have ended
        while( VetoManager.getInstance().isCurrentlyVetoed() )
        {
            Thread.sleep( 10 );
        }
    }

    @Test
    public void reportInViewer() throws Exception
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        RendererFactory factory = spm.getSingleInstanceByName( RendererFactory.class, "pdfviewer", false );
        Properties props = new Properties();
        props.setProperty( "report", "sales.rpt" );
        factory.decodeContentTypeAndFormat( "pdfviewer", props );
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        factory.getToClientCmd( "pdfviewer" ).handle( new Cache(), ViewerRequests.request( "/report", "/report" ), ViewerRequests.response( body ), body, null,
                                                       props, null, null );
        String page = body.toString( StandardCharsets.UTF_8 );
        // the report is shown as its PDF export, without the viewer ("init") that would show itself
        assertTrue( page.contains( "\"report\":\"sales.rpt\"" ) && page.contains( "\"export_fmt\":\"pdf\"" ) && !page.contains( "\"init\"" ), page );
        assertEquals( "{\"needsPrompts\":true}", new String( factory.getErrorData( new PromptRequestWarning( "prompts" ), props ), StandardCharsets.UTF_8 ) );

        // a bare /pdfviewer is forwarded to /report, which shows the report in the default renderer, this viewer; the
        // viewer fetches the PDF export from /report
        new PluginDispatcherServlet().init( (ServletConfig)Proxy.newProxyInstance( ServletConfig.class.getClassLoader(), new Class<?>[] { ServletConfig.class }, ( p, m, a ) -> null ) );
        String forwarded = ViewerRequests.get( "/pdfviewer?report=sales.rpt" );
        assertTrue( forwarded.contains( "var PROPS = {" ) && forwarded.contains( "\"report\":\"sales.rpt\"" ), forwarded );
        assertTrue( ViewerRequests.get( "/report?report=sales.rpt&export_fmt=pdf" ).startsWith( "%PDF" ) );

        assertTrue( spm.get( HelpProvider.class ).stream().anyMatch( help -> help.getHelpSet() != null && help.getHelpSet().getPath().endsWith( "/javaviewer.hs" ) ) );
    }
}
