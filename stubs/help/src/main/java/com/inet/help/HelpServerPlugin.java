/*
 * Stand-in for the help host (plugin "help"), which is not part of this tree. While it is loaded, the plugin manager
 * collects the help providers of the plugins (ServerPlugin.registerHelp) and hands them on as HelpProvider extensions.
 */
package com.inet.help;

import com.inet.http.PluginServlet;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * The plugin of the help.
 */
@PluginInfo( id = "help", version = "24.4.239", group = "system", packages = "com.inet.help.api" )
public class HelpServerPlugin implements ServerPlugin
{
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        spm.register( PluginServlet.class, new HelpServlet() );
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
