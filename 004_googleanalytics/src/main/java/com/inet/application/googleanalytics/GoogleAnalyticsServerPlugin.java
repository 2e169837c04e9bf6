/*
 * Adds a Google Analytics script to the web client and adds its settings to the configuration.
 * Only registerExtension does work: it builds a JavaScript bundle from googleanalytics.js plus
 * runtime data, contributes it to remotegui.lib.js, and registers the configuration structure
 * provider.
 */
package com.inet.application.googleanalytics;

import com.inet.application.googleanalytics.structure.GoogleAnalyticsStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;

@PluginInfo(group = "samples",
            id = "application.gooogleanalytics",
            version = "24.4.239",
            flags = "core",
            packages = "",
            icon = "com/inet/application/googleanalytics/analytics_48.png")
public class GoogleAnalyticsServerPlugin implements ServerPlugin
{

    @Override
    public void init( ServerPluginManager spm )
    {
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // The empty URL array starts the bundle with no sources; the next line adds the script by
        // a name relative to this class.
        FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
        combinedFile.add( getClass(), "googleanalytics.js" );
        combinedFile.addRuntimeData( new GoogleAnalyticsRuntimeData() );
        // The bundle is registered as part of remotegui.lib.js.
        spm.register( CombinedFileDescription.class,
                      new CombinedFileDescription( "remotegui", 20000, "remotegui.lib.js", combinedFile ) );

        // Registers the configuration structure for Google Analytics
        spm.register( ConfigStructureProvider.class, new GoogleAnalyticsStructureProvider() );
    }

    /**
     * The plugin keeps no fields, so a restart has nothing to rebuild.
     */
    @Override
    public void restart()
    {
    }

}
