/*
 * Immutable event naming one plugin by id for ServerPluginManagerListener callbacks; the id is
 * passed through unchecked, so it may be null.
 */
package com.inet.plugin;

/**
 * The event of a {@link ServerPluginManagerListener} for a single plugin.
 */
public class PluginEvent
{
    private final String pluginId;

    /**
     * Create a new event.
     * 
     * @param pluginId the id of the plugin
     */
    public PluginEvent( String pluginId )
    {
        this.pluginId = pluginId;
    }

    /**
     * @return the id of the plugin
     */
    public String getPluginId()
    {
        return pluginId;
    }
}
