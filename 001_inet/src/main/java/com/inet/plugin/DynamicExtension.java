/*
 * Caches the full extension list of one extension point. The constructor subscribes to
 * DynamicExtensionManager so that every change replaces the cached list, and get() fills the list
 * from the manager on first use.
 */
package com.inet.plugin;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Holds the current extensions of an extension point with dynamic extensions. The list is read on the first call of
 * {@link #get()} and replaced on each change.
 * 
 * @param <T> the type of the extension point
 */
public class DynamicExtension<T>
{
    private final Class<T>   interfaceClass;

    private volatile List<T> list;

    /**
     * Create an instance for an extension point.
     * 
     * @param interfaceClass the extension point
     */
    public DynamicExtension( @Nonnull Class<T> interfaceClass )
    {
        this.interfaceClass = interfaceClass;
        // The listener only swaps the reference; the volatile field makes the new list visible to
        // readers on other threads.
        DynamicExtensionManager.getInstance().registerListener( interfaceClass, value -> list = value );
    }

    /**
     * @return the current extensions, the static and the dynamic ones
     * @throws IllegalStateException if the plugin manager is not initialized
     */
    public @Nonnull List<T> get()
    {
        List<T> result = list;
        if( result == null )
        {
            // If the manager's get throws, the field stays null and the next call tries again.
            list = result = DynamicExtensionManager.getInstance().get( interfaceClass );
        }
        return result;
    }
}
