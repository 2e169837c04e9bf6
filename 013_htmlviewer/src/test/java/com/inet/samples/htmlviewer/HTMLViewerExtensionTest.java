package com.inet.samples.htmlviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.plugin.ServerPluginManager;
import com.inet.report.renderer.html.viewer.HTMLViewerScriptResource;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The sample extension script of the HTML viewer (job P13), loaded with the stand-in "reporting" by the plugin manager
 * from the class path.
 */
class HTMLViewerExtensionTest {

    @BeforeAll
    static void loadPlugins( @TempDir Path dir ) {
        System.setProperty( "AppDataPath", dir.resolve( "data" ).toString() );
        System.setProperty( "java.util.prefs.userRoot", dir.resolve( "prefs" ).toString() );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.setPluginDir( dir.toString() );
        spm.addExtractedPlugin( "com.inet.report.ReportingServerPlugin" );
        spm.addExtractedPlugin( HTMLViewerExtensionPlugin.class.getName() );
        spm.init();
    }

    @Test
    void scriptRegisteredForTheViewer() {
        List<HTMLViewerScriptResource> scripts = ServerPluginManager.getInstance().get( HTMLViewerScriptResource.class );
        assertEquals( 1, scripts.size() );
        assertEquals( List.of( HTMLViewerExtensionPlugin.class.getResource( "extension.js" ) ), scripts.get( 0 ).getCombinedFile() );
    }
}
