/*
 * Keeps two things for each extension point: the extensions added at run time and the listeners.
 * On request it combines the run-time extensions with the ones the plugins registered. register
 * and unregister notify listeners through fireChanged. Notifications are held back until
 * pluginManagerInitialized sets the flag; it then sends one notification for every extension point
 * that has dynamic extensions.
 */
package com.inet.plugin;

import com.inet.logging.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages the extensions that can be registered and unregistered at any time, in addition to the extensions that the
 * plugins register in the {@link ServerPluginManager}.
 */
public class DynamicExtensionManager
{
    private static final DynamicExtensionManager                          INSTANCE   = new DynamicExtensionManager();

    /**
     * Copy-on-write lists let listeners and readers iterate while other threads register or
     * unregister.
     */
    private final Map<Class<?>, List<Object>>                             extensions = new ConcurrentHashMap<>();

    private final Map<Class<?>, List<DynamicExtensionListener<Object>>>   listeners  = new ConcurrentHashMap<>();

    private volatile boolean                                              initialized;

    /**
     * @return the only instance
     */
    public static @Nonnull DynamicExtensionManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Register an extension. The listeners of the extension point are notified once the plugin manager is initialized.
     * 
     * @param <T> the type of the extension point
     * @param interfaceClass the extension point
     * @param instance the extension
     */
    public <T> void register( @Nonnull Class<T> interfaceClass, @Nonnull T instance )
    {
        // The same instance registered twice is stored twice.
        extensions.computeIfAbsent( interfaceClass, key -> new CopyOnWriteArrayList<>() ).add( instance );
        fireChanged( interfaceClass );
    }

    /**
     * Unregister an extension.
     * 
     * @param <T> the type of the extension point
     * @param interfaceClass the extension point
     * @param instance the extension
     */
    public <T> void unregister( @Nonnull Class<T> interfaceClass, @Nonnull T instance )
    {
        List<Object> list = extensions.get( interfaceClass );
        // remove drops only the first equal entry and reports whether it found one, so an unknown
        // instance causes no notification.
        if( list != null && list.remove( instance ) )
        {
            fireChanged( interfaceClass );
        }
    }

    /**
     * Register a listener for the changes of the extensions of an extension point.
     * 
     * @param <T> the type of the extension point
     * @param interfaceClass the extension point
     * @param listener the listener
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public <T> void registerListener( @Nonnull Class<T> interfaceClass, @Nonnull DynamicExtensionListener<T> listener )
    {
        // Listeners are stored by raw type so that all extension points share one map; each
        // listener only ever receives lists built for its own extension point.
        listeners.computeIfAbsent( interfaceClass, key -> new CopyOnWriteArrayList<>() ).add( (DynamicExtensionListener)listener );
    }

    /**
     * Get all extensions of an extension point: the extensions registered by the plugins followed by the dynamic
     * extensions.
     * 
     * @param <T> the type of the extension point
     * @param interfaceClass the extension point
     * @return a modifiable copy of the list
     * @throws IllegalStateException if the plugin manager is not initialized
     */
    @SuppressWarnings( "unchecked" )
    public <T> @Nonnull List<T> get( @Nonnull Class<T> interfaceClass )
    {
        // The plugin extensions come first and the dynamic ones follow in registration order. For
        // example, plugin [A, B] plus dynamic [C] gives [A, B, C].
        List<T> list = ServerPluginManager.getInstance().getExtensionsChecked( interfaceClass );
        List<Object> dynamic = extensions.get( interfaceClass );
        if( dynamic != null )
        {
            list.addAll( (List<T>)dynamic );
        }
        return list;
    }

    /**
     * Get the dynamic extensions of an extension point.
     * 
     * @param interfaceClass the extension point
     * @return a copy of the dynamic extensions or null if none was ever registered
     */
    public @Nullable List<?> getDynamicExtensions( @Nonnull Class<?> interfaceClass )
    {
        List<Object> dynamic = extensions.get( interfaceClass );
        // A snapshot copy, so later registrations do not appear in the returned list.
        return dynamic != null ? new ArrayList<>( dynamic ) : null;
    }

    /**
     * Called by the plugin manager when it reaches the INIT state. The listeners of the extension points that got
     * dynamic extensions before are notified now.
     */
    public void pluginManagerInitialized()
    {
        // The flag is set before the loop so that each fireChanged call goes ahead. Extension
        // points with only plugin extensions get no notification here.
        initialized = true;
        for( Class<?> interfaceClass : extensions.keySet() )
        {
            fireChanged( interfaceClass );
        }
    }

    /**
     * Notify the listeners of an extension point. A failing listener is logged and does not stop the others.
     * 
     * @param interfaceClass the extension point
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private void fireChanged( Class<?> interfaceClass )
    {
        List<DynamicExtensionListener<Object>> list = listeners.get( interfaceClass );
        // Nothing is computed when no one listens or before initialization, so get is never
        // reached while the flag is false.
        if( !initialized || list == null )
        {
            return;
        }
        // The list is built once per call, and the same instance goes to every listener.
        List<Object> value = get( (Class)interfaceClass );
        for( DynamicExtensionListener<Object> listener : list )
        {
            try
            {
                listener.valuesChanged( value );
            }
            catch( Throwable th )
            {
                // Any Throwable from a listener, errors included, is logged to the config logger,
                // and the loop goes on with the next listener.
                LogManager.getConfigLogger().error( th );
            }
        }
    }
}
