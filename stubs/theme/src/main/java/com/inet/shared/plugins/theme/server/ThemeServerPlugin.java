/*
 * Stand-in for the theme host (plugin "theme"), which is not part of this tree. Plugins register their LESS resources
 * as ThemeResource when it is loaded.
 */
package com.inet.shared.plugins.theme.server;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * The plugin of the themes.
 */
@PluginInfo( id = "theme", version = "24.4.239", group = "system", packages = "com.inet.shared.plugins.theme.server" )
public class ThemeServerPlugin implements ServerPlugin
{
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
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
