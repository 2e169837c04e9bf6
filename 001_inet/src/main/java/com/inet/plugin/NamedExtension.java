package com.inet.plugin;

import javax.annotation.Nonnull;

/**
 * An extension that is registered under a name. The name must be unique for its extension point.
 * 
 * @see ServerPluginManager#getSingleInstanceByName(Class, String, boolean)
 */
public interface NamedExtension
{
    /**
     * Get the name of this extension.
     * 
     * @return the name
     */
    @Nonnull
    String getExtensionName();
}
