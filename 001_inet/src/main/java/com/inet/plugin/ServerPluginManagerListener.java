package com.inet.plugin;

import com.inet.plugin.veto.VetoType;

import javax.annotation.Nullable;

/**
 * A plugin manager listener for server side plugins
 */
public interface ServerPluginManagerListener
{
    /**
     * called after a plugin is initialized
     * 
     * @param event the plugin event holding the plugin
     */
    default void pluginInitialized( PluginEvent event )
    {
        // do nothing in default implementation
    }

    /**
     * Called when the initialization is started
     */
    default void initStarted()
    {
        // do nothing in default implementation
    }

    /**
     * Called when the initialization is finished
     */
    default void initFinished()
    {
        // do nothing in default implementation
    }

    /**
     * Called when the veto check is finished
     * 
     * @param vetoType the type of the veto, can be null
     */
    default void vetoFinished( @Nullable VetoType vetoType )
    {
        // do nothing in default implementation
    }

}
