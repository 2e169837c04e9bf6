package com.inet.plugin;

/**
 * The entry point of a server plugin. The {@link ServerPluginManager} creates one instance per plugin and calls its
 * lifecycle methods: {@link #registerHelp(HelpProviderContainer)}, {@link #registerExtension(ServerPluginManager)},
 * {@link #init(ServerPluginManager)}, and on shutdown {@link #reset()}, or {@link #restart()} after a reset. The plugin
 * class is declared with the {@link PluginInfo} annotation.
 */
public interface ServerPlugin
{
    /**
     * Registers the extensions of this plugin. Called in the REGISTER state, in which
     * {@link ServerPluginManager#register(Class, Object)} is allowed.
     * 
     * @param spm the plugin manager
     */
    void registerExtension( ServerPluginManager spm );

    /**
     * Initializes the plugin after all plugins have registered their extensions. The extensions can be requested now.
     * 
     * @param spm the plugin manager
     */
    void init( ServerPluginManager spm );

    /**
     * Stops the server part of the plugin, for example on shutdown.
     */
    void reset();

    /**
     * Starts the server part of the plugin again after a {@link #reset()}.
     */
    void restart();

    /**
     * Registers the help providers of this plugin. Called only if the plugin "help" is loaded.
     * 
     * @param help the container for the help providers
     */
    default void registerHelp( HelpProviderContainer help )
    {
        // no help in the default implementation
    }

    /**
     * Runs the uninstall tasks of this plugin.
     * 
     * @param fullUninstall true if the whole application is uninstalled
     */
    default void uninstall( boolean fullUninstall )
    {
        // nothing to clean up in the default implementation
    }
}
