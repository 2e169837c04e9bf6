/*
 * Stand-in for the web GUI host (plugin "remotegui"), which is not part of this tree: it serves the page of the
 * remote GUI and the combined files that the plugins register for the application key "remotegui".
 */
package com.inet.remote.gui;

import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.http.PluginServlet;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * The plugin of the remote GUI. It registers its servlet, the login page, the start page, the settings and the base of
 * "remotegui.lib.js", which defines the functions that the i18n blocks of the combined files call.
 */
@PluginInfo( id = "remotegui", version = "24.4.239", group = "system", packages = "com.inet.remote.gui" )
public class RemoteGuiServerPlugin implements ServerPlugin
{
    /**
     * The client messages of the remote GUI page.
     */
    private static final I18nMessages MSG = new I18nMessages( "com.inet.remote.gui.i18n.RemoteGui", RemoteGuiServerPlugin.class );

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        spm.register( PluginServlet.class, new RemoteGuiServlet() );
        spm.register( PluginServlet.class, new LoginServlet() );
        spm.register( PluginServlet.class, new RootServlet() );
        spm.register( PluginServlet.class, new SettingsServlet() );

        FileCombiner.CombinedFile lib = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
        lib.add( getClass(), "remotegui.js" );
        lib.addMessages( MSG );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 0, "remotegui.lib.js", lib ) );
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
