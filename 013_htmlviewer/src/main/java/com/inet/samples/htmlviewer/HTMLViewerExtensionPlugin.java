/*
 * Adds a custom JavaScript file to the reporting HTML viewer by registering it as a viewer script
 * resource with the plugin manager during extension registration; the other lifecycle callbacks do
 * nothing.
 */
package com.inet.samples.htmlviewer;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.renderer.html.viewer.HTMLViewerScriptResource;

/**
 * Customizes the HTML viewer via an additional JavaScript file.
 */
@PluginInfo( id = "htmlviewerextension",
             dependencies = { "reporting" },
             group = "samples",
             version = "24.4.239",
             icon = "com/inet/samples/htmlviewer/htmlviewer_extension_48.png" )
public class HTMLViewerExtensionPlugin implements ServerPlugin {

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // The script is resolved relative to this class's package on the classpath, so
        // extension.js must sit beside this class; getResource yields null when it is absent.
        spm.register( HTMLViewerScriptResource.class, HTMLViewerScriptResource.fileDescription( getClass().getResource( "extension.js" ) ) );
    }

    @Override
    public void init( ServerPluginManager spm )
    {
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
    }
}
