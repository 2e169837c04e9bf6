package com.inet.plugin;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Listener for changes of the extensions of an extension point with dynamic extensions.
 * 
 * @param <T> the type of the extension point
 * @see DynamicExtensionManager#registerListener(Class, DynamicExtensionListener)
 */
@FunctionalInterface
public interface DynamicExtensionListener<T>
{
    /**
     * Called after an extension was registered or unregistered.
     * 
     * @param value all current extensions, the static and the dynamic ones
     */
    void valuesChanged( @Nonnull List<T> value );
}
