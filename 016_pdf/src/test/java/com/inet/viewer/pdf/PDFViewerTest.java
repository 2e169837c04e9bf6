package com.inet.viewer.pdf;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.http.PluginDispatcherServlet;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoManager;

import jakarta.servlet.ServletConfig;

import java.lang.reflect.Proxy;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The PDF viewer without reporting (job P16), loaded with the stand-ins "remotegui" and "theme" by the plugin manager
 * from the class path.
 */
public class PDFViewerTest
{

    @BeforeAll
    static void loadPlugins( @TempDir Path dir ) throws Exception
    {
        System.setProperty( "AppDataPath", dir.resolve( "data" ).toString() );
        System.setProperty( "java.util.prefs.userRoot", dir.resolve( "prefs" ).toString() );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.setPluginDir( dir.toString() );
        spm.addExtractedPlugin( "com.inet.remote.gui.RemoteGuiServerPlugin" );
        spm.addExtractedPlugin( "com.inet.shared.plugins.theme.server.ThemeServerPlugin" );
        spm.addExtractedPlugin( PDFViewerServerPlugin.class.getName() );
        spm.init();
        // the server is ready when its vetoes, e.g. the building of the search indexes, have ended
        while( VetoManager.getInstance().isCurrentlyVetoed() )
        {
            Thread.sleep( 10 );
        }
        new PluginDispatcherServlet().init( (ServletConfig)Proxy.newProxyInstance( ServletConfig.class.getClassLoader(), new Class<?>[] { ServletConfig.class }, ( p, m, a ) -> null ) );
    }

    @Test
    public void viewerPageAndScripts() throws Exception
    {
        String page = ViewerRequests.get( "/pdfviewer?pdffile=x.pdf" );
        assertTrue( page.contains( "var PROPS = {\"pdffile\":\"x.pdf\"};" ), page );
        assertTrue( page.contains( "<script type=\"module\" src=\"/remotegui/pdfviewer.dep.mjs\"></script>" ), page );
        assertTrue( page.contains( "<script src=\"/remotegui/pdfviewer.app.js\"></script>" ), page );
        assertFalse( page.contains( "pdfviewer.worker.mjs" ), page );

        String dep = ViewerRequests.get( "/remotegui/pdfviewer.dep.mjs" );
        assertTrue( dep.contains( "globalThis.pdfjsLib" ) && dep.contains( "PDFViewerController.start()" ) );
        assertTrue( ViewerRequests.get( "/remotegui/pdfviewer.worker.mjs" ).contains( "WorkerMessageHandler" ) );
        String app = ViewerRequests.get( "/remotegui/pdfviewer.app.js" );
        assertTrue( app.contains( "var PDFViewerController" ) && app.contains( "\"pdfviewer.nofile\":" ), app );
    }
}
