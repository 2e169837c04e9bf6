package com.inet.application.googleanalytics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.file.FileCombiner;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Google Analytics in the remote GUI with the tracking id saved on its settings page (job P04), loaded by the plugin
 * manager from the class path.
 */
class GoogleAnalyticsTest {

    @TempDir
    static Path tmp;

    @BeforeAll
    static void loadPlugins() throws IOException {
        System.setProperty( "java.util.prefs.userRoot", tmp.resolve( "user" ).toString() );
        // without <systemRoot>/.systemPrefs the system preferences would fall back to the folder of the JDK
        Files.createDirectories( tmp.resolve( "system/.systemPrefs" ) );
        System.setProperty( "java.util.prefs.systemRoot", tmp.resolve( "system" ).toString() );
        System.setProperty( "AppDataPath", tmp.resolve( "data" ).toString() );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.setPluginDir( tmp.toString() );
        spm.addExtractedPlugin( GoogleAnalyticsServerPlugin.class.getName() );
        spm.init();
    }

    @AfterAll
    static void stop() {
        ServerPluginManager.getInstance().reset();
    }

    @Test
    void trackingIdFromTheSettingsPageInTheScript() throws IOException {
        String script;
        try( InputStream in = GoogleAnalyticsServerPlugin.class.getResourceAsStream( "googleanalytics.js" ) ) {
            script = new String( in.readAllBytes(), StandardCharsets.UTF_8 ) + "\n";
        }
        // without an id only the script, which then does nothing
        assertEquals( script, getLib() );

        // the settings page without a login
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.SYSTEMPERMISSION_ENABLED, "false" );
        ConfigStructure page = new ConfigStructure( ConfigurationManager.getInstance().getCurrent(), Locale.ENGLISH, false, new Properties(), null );
        List<ConfigProperty> properties = page.getProperties( "propertygroup.googleanalytics" );
        assertEquals( "googleanalytics.trackingid", properties.get( 0 ).getKey() );
        assertEquals( "Tracking ID", properties.get( 0 ).getDisplayName() );

        Properties values = new Properties();
        values.setProperty( "googleanalytics.trackingid", "G-TEST123" );
        new ConfigStructure( ConfigurationManager.getInstance().getCurrent(), Locale.ENGLISH, false, values, null ).save();
        assertEquals( "var googleAnalyticsId = \"G-TEST123\";\n" + script, getLib() );
    }

    private static String getLib() throws IOException {
        return new String( new FileCombiner( "remotegui" ).getCombinedFile( "remotegui.lib.js" ).getData( Locale.ENGLISH ), StandardCharsets.UTF_8 );
    }
}
