package com.inet.plugin;

/**
 * Decides which plugins may be loaded.
 * 
 * @see ServerPluginManager#setPluginFilter(PluginFilter)
 */
public interface PluginFilter
{
    /**
     * Check if the plugin may be loaded.
     * 
     * @param plugin the description of the plugin
     * @return true to load the plugin, false to filter it
     */
    boolean accept( ServerPluginDescription plugin );
}
