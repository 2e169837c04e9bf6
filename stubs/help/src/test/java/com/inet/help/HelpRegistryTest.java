package com.inet.help;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProvider;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.veto.VetoManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The help providers of the loaded plugins reach the help, loaded with the stand-in "help" by the plugin
 * manager from the class path.
 */
class HelpRegistryTest {

    /**
     * A plugin with help: one help set for itself and one that needs a plugin which is not loaded.
     */
    @PluginInfo( id = "helpfixture", version = "1", dependencies = "help" )
    public static class PluginWithHelp implements ServerPlugin {

        @Override
        public void registerExtension( ServerPluginManager spm ) {
        }

        @Override
        public void init( ServerPluginManager spm ) {
        }

        @Override
        public void reset() {
        }

        @Override
        public void restart() {
        }

        @Override
        public void registerHelp( HelpProviderContainer help ) {
            help.add( new HelpProviderImpl( "fixture", 1234 ) {}, new String[] { "helpfixture" } );
            help.add( new HelpProviderImpl( "other", 1235 ) {}, new String[] { "notloaded" } );
        }
    }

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
        spm.addExtractedPlugin( HelpServerPlugin.class.getName() );
        spm.addExtractedPlugin( PluginWithHelp.class.getName() );
        spm.init();
        // the server is ready when its vetoes, e.g. the building of the search indexes, have ended
        while( VetoManager.getInstance().isCurrentlyVetoed() ) {
            Thread.sleep( 10 );
        }
    }

    @Test
    void helpProvidersOfLoadedPlugins() {
        List<String> helpSets = ServerPluginManager.getInstance().get( HelpProvider.class ).stream().map( HelpProvider::getHelpSetPath ).toList();
        assertEquals( List.of( "/com/inet/help/help/fixture.hs" ), helpSets );
    }
}
