/*
 * Starts the plugin manager with the remote GUI, theme and embedded plugins from the class path,
 * then compares the combined files of the remote GUI with the resources they are built from. The
 * script file must be the host's base script, then the embedded mode script, then the i18n line.
 * The style file must hold only the embedded mode style, and the single theme resource must point
 * at the embedded mode's less file.
 */
package com.inet.application.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.file.FileCombiner;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoManager;
import com.inet.shared.plugins.theme.server.ThemeResource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The embedded mode in the combined files of the remote GUI, loaded with the stand-ins "remotegui"
 * and "theme" by the plugin manager from the class path.
 */
class EmbeddedModeTest {

    /**
     * Static, so that the BeforeAll method can use it; JUnit creates it once for the whole class.
     */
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
        // The three plugins are registered by class name as already extracted, so no plugin
        // archives are needed in the folder.
        spm.addExtractedPlugin( "com.inet.remote.gui.RemoteGuiServerPlugin" );
        spm.addExtractedPlugin( "com.inet.shared.plugins.theme.server.ThemeServerPlugin" );
        spm.addExtractedPlugin( EmbeddedServerPlugin.class.getName() );
        spm.init();
        // the server is ready when its vetoes, e.g. the building of the search indexes, have ended
        while( VetoManager.getInstance().isCurrentlyVetoed() ) {
            Thread.sleep( 10 );
        }
    }

    @Test
    void scriptStyleAndThemeOfTheEmbeddedMode() throws IOException {
        // A combiner for the remotegui application, whose combined files are read below for the
        // English locale.
        FileCombiner combiner = new FileCombiner( "remotegui" );
        // the base of the host first, then the embedded mode (prio 10000), then the i18n block of the host's messages
        String lib = new String( combiner.getCombinedFile( "remotegui.lib.js" ).getData( Locale.ENGLISH ), StandardCharsets.UTF_8 );
        // Every part of a combined file is followed by a newline, so the expected text adds one
        // after each resource.
        String base = read( "/com/inet/remote/gui/remotegui.js" ) + "\n";
        assertEquals( base + read( "webgui/embeddedMode.js" ) + "\naddI18n({\"remotegui.title\":\"Remote GUI\"});\n", lib );

        String css = new String( combiner.getCombinedFile( "defaulttheme.css" ).getData( Locale.ENGLISH ), StandardCharsets.UTF_8 );
        // The theme stylesheet holds nothing but the embedded mode's style.
        assertEquals( read( "webgui/embeddedMode.css" ) + "\n", css );

        List<ThemeResource> themes = ServerPluginManager.getInstance().get( ThemeResource.class );
        assertEquals( 1, themes.size() );
        assertEquals( "remotegui", themes.get( 0 ).getAppKey() );
        // The theme resource must be the less file from the embedded plugin's own package,
        // compared by URL.
        assertEquals( EmbeddedServerPlugin.class.getResource( "webgui/embeddedMode.less" ), themes.get( 0 ).getURL() );
    }

    private static String read( String name ) throws IOException {
        // Names without a leading slash resolve in the package of EmbeddedServerPlugin, and names
        // with one resolve from the class path root.
        try( InputStream in = EmbeddedServerPlugin.class.getResourceAsStream( name ) ) {
            return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
    }
}
