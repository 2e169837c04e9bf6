package com.inet.htmlviewer.printpdf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoManager;
import com.inet.report.renderer.html.viewer.HTMLViewerScriptResource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The print via PDF script of the HTML viewer, loaded with the stand-in "reporting" by the plugin manager
 * from the class path.
 */
class PrintViaPDFTest {

    @TempDir
    static Path tmp;

    @BeforeAll
    static void loadPlugins() throws Exception {
        System.setProperty( "java.util.prefs.userRoot", tmp.resolve( "user" ).toString() );
        // without <systemRoot>/.systemPrefs the system preferences would fall back to the folder of the JDK
        Files.createDirectories( tmp.resolve( "system/.systemPrefs" ) );
        System.setProperty( "java.util.prefs.systemRoot", tmp.resolve( "system" ).toString() );
        System.setProperty( "AppDataPath", tmp.resolve( "data" ).toString() );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.setPluginDir( tmp.toString() );
        spm.addExtractedPlugin( "com.inet.report.ReportingServerPlugin" );
        spm.addExtractedPlugin( HTMLViewerPrintViaPDFPlugin.class.getName() );
        spm.init();
        // the server is ready when its vetoes, e.g. the building of the search indexes, have ended
        while( VetoManager.getInstance().isCurrentlyVetoed() ) {
            Thread.sleep( 10 );
        }
    }

    @Test
    void scriptRegisteredForTheViewer() {
        List<HTMLViewerScriptResource> scripts = ServerPluginManager.getInstance().get( HTMLViewerScriptResource.class );
        assertEquals( 1, scripts.size() );
        assertEquals( List.of( HTMLViewerPrintViaPDFPlugin.class.getResource( "extension.js" ) ), scripts.get( 0 ).getCombinedFile() );
    }
}
