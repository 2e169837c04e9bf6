/*
 * Wraps a class loader that accepts jars at runtime: the wrapped loader becomes this loader's
 * parent, so class and resource lookups are delegated to it, while jar additions are forwarded to
 * it and announced to registered listeners. Every add method goes through addUrl, so each added
 * URL produces exactly one urlAdded call per listener. close tells the listeners first and then
 * closes the wrapped loader if it is Closeable. The copy-on-write list lets listeners be added or
 * removed while a notification loop runs.
 */
package com.inet.classloader;

import com.inet.classloader.jnlp.BaseUpdateableClassLoader;
import com.inet.logging.LogManager;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The {@link UpdateableClassLoader} of the server. It loads all classes and resources through the wrapped class
 * loader, to which the jars are added.
 */
public class UpdateableClassLoaderImpl extends ClassLoader implements UpdateableClassLoader
{
    static
    {
        // Registers the loader as parallel capable in the class initializer, before any instance
        // exists, so the JVM can lock per class name instead of on the whole loader.
        registerAsParallelCapable();
    }

    private final BaseUpdateableClassLoader   base;

    private final List<ClassLoaderListener>   listeners = new CopyOnWriteArrayList<>();

    /**
     * Create a new instance.
     * 
     * @param base the class loader to which the jars are added; it must be a {@link ClassLoader}
     */
    public UpdateableClassLoaderImpl( BaseUpdateableClassLoader base )
    {
        // The cast requires base to also be a ClassLoader; any other implementation fails here
        // with a ClassCastException.
        super( (ClassLoader)base );
        this.base = base;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addUrl( URL url )
    {
        // The URL is added to the wrapped loader before listeners hear of it, so a listener can
        // already load from it.
        base.addUrl( url );
        for( ClassLoaderListener listener : listeners )
        {
            listener.urlAdded( url );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addUrls( URL[] urls )
    {
        for( URL url : urls )
        {
            // Each URL goes through addUrl so that listeners are told about it; an empty array
            // adds nothing, and a null array throws NullPointerException.
            addUrl( url );
        }
    }

    /**
     * The jars of the directories of a comma separated list, or the jar files themselves.
     */
    @Override
    public void addUrlOrPath( String pathOrPattern )
    {
        // Each URL that LoaderUtils returns for the path or pattern is added and announced on its
        // own.
        for( URL url : LoaderUtils.getLibDirectoryJars( pathOrPattern ) )
        {
            addUrl( url );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addClassLoaderListener( ClassLoaderListener ucListener )
    {
        listeners.add( ucListener );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeClassLoaderListener( ClassLoaderListener ucListener )
    {
        listeners.remove( ucListener );
    }

    /**
     * Closes the wrapped class loader if it can be closed.
     */
    @Override
    public void close()
    {
        for( ClassLoaderListener listener : listeners )
        {
            // Listeners are told before the wrapped loader is closed, so they can still use it
            // while they react.
            listener.classLoaderClosed( this );
        }
        if( base instanceof Closeable )
        {
            try
            {
                ((Closeable)base).close();
            }
            catch( IOException e )
            {
                // A failure to close is logged and not rethrown, so close never passes an
                // IOException to its caller.
                LogManager.getConfigLogger().error( e );
            }
        }
    }

    /**
     * Logs that the libraries of the lib directories are loaded.
     */
    @Override
    public void fireLibrariesLoadedEvent()
    {
        LogManager.getConfigLogger().debug( "[UpdateableClassLoader] libraries loaded" );
    }
}
