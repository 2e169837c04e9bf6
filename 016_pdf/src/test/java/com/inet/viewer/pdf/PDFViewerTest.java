/*
 * Loads the PDF viewer with only the remote GUI and theme plugins, without reporting. It checks
 * the page for a pdffile parameter and the three scripts served under /remotegui.
 */
package com.inet.viewer.pdf;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The PDF viewer without reporting, loaded with the stand-ins "remotegui" and "theme" by the plugin manager
 * from the class path.
 */
public class PDFViewerTest
{

    @BeforeAll
    static void loadPlugins( @TempDir Path dir ) throws Exception
    {
        ViewerRequests.loadPlugins( dir, "com.inet.remote.gui.RemoteGuiServerPlugin", "com.inet.shared.plugins.theme.server.ThemeServerPlugin",
                                    PDFViewerServerPlugin.class.getName() );
    }

    @Test
    public void viewerPageAndScripts() throws Exception
    {
        String page = ViewerRequests.get( "/pdfviewer?pdffile=x.pdf" );
        // The query is echoed as JSON into PROPS, and the exact match shows that no other property
        // is added.
        assertTrue( page.contains( "var PROPS = {\"pdffile\":\"x.pdf\"};" ), page );
        assertTrue( page.contains( "<script type=\"module\" src=\"/remotegui/pdfviewer.dep.mjs\"></script>" ), page );
        assertTrue( page.contains( "<script src=\"/remotegui/pdfviewer.app.js\"></script>" ), page );
        // The page does not reference the worker module, yet it is served at its own path, as the
        // check below shows.
        assertFalse( page.contains( "pdfviewer.worker.mjs" ), page );

        String dep = ViewerRequests.get( "/remotegui/pdfviewer.dep.mjs" );
        assertTrue( dep.contains( "globalThis.pdfjsLib" ) && dep.contains( "PDFViewerController.start()" ) );
        assertTrue( ViewerRequests.get( "/remotegui/pdfviewer.worker.mjs" ).contains( "WorkerMessageHandler" ) );
        String app = ViewerRequests.get( "/remotegui/pdfviewer.app.js" );
        assertTrue( app.contains( "var PDFViewerController" ) && app.contains( "\"pdfviewer.nofile\":" ), app );
    }
}
