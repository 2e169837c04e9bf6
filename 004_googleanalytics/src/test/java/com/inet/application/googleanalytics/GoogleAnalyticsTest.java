package com.inet.application.googleanalytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.ConfigurationManager;
import com.inet.config.provider.DefaultConfigurationProvider;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.file.FileCombiner;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Google Analytics in the remote GUI with the tracking id saved on its settings page, loaded by the plugin
 * manager from the class path.
 */
class GoogleAnalyticsTest {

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
        spm.addExtractedPlugin( GoogleAnalyticsServerPlugin.class.getName() );
        spm.init();
        // the server is ready when its vetoes, e.g. the building of the search indexes, have ended
        while( VetoManager.getInstance().isCurrentlyVetoed() ) {
            Thread.sleep( 10 );
        }
    }

    @Test
    void trackingIdFromTheSettingsPageInTheScript() throws IOException {
        String script;
        try( InputStream in = GoogleAnalyticsServerPlugin.class.getResourceAsStream( "googleanalytics.js" ) ) {
            script = new String( in.readAllBytes(), StandardCharsets.UTF_8 ) + "\n";
        }
        // without an id only the script, which then does nothing
        assertEquals( script, getLib() );

        // the settings pages as the administrator sees them
        DefaultConfigurationProvider administrator = new DefaultConfigurationProvider() {
            @Override
            public List<ConfigStructureProvider> getStructureProviders() {
                return getAllStructureProviders();
            }
        };
        ConfigStructure page = new ConfigStructure( ConfigurationManager.getInstance().getCurrent(), Locale.ENGLISH, false, new Properties(), administrator );
        assertTrue( page.getCategories( "categorygroup.components" ).stream().anyMatch( category -> category.getKey().equals( "category.googleanalytics" ) ) );
        assertNotNull( ConfigStructure.getCategoryIcon( "category.googleanalytics" ) );
        List<ConfigProperty> properties = page.getProperties( "propertygroup.googleanalytics" );
        assertEquals( "googleanalytics.trackingid", properties.get( 0 ).getKey() );
        assertEquals( "Tracking ID", properties.get( 0 ).getDisplayName() );

        Properties values = new Properties();
        values.setProperty( "googleanalytics.trackingid", "G-TEST123" );
        new ConfigStructure( ConfigurationManager.getInstance().getCurrent(), Locale.ENGLISH, false, values, administrator ).save();
        assertEquals( "var googleAnalyticsId = \"G-TEST123\";\n" + script, getLib() );
    }

    private static String getLib() throws IOException {
        return new String( new FileCombiner( "remotegui" ).getCombinedFile( "remotegui.lib.js" ).getData( Locale.ENGLISH ), StandardCharsets.UTF_8 );
    }
}
