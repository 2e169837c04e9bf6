package com.inet.classloader;

import com.inet.classloader.jnlp.BaseUpdateableClassLoader;

import java.net.URL;

/**
 *  a UpdateableClassLoader allows dynamic adding of libraries during runtime.
 */
public interface UpdateableClassLoader extends BaseUpdateableClassLoader {

    /**
     * Add/Append the url to this classpath.
     *
     * @param urls the url to add
     */
    public void addUrls( URL[] urls );
    
    /**
     * Add/Append a Path/Pattern to this classpath.
     *
     * @param pathOrPattern Path/Pattern of jars
     */
    public void addUrlOrPath( String pathOrPattern );

    /**
     * Add a {@link ClassLoaderListener}
     *
     * @param ucListener the listener
     */
    public void addClassLoaderListener( ClassLoaderListener ucListener );

    /**
     * Remove a {@link ClassLoaderListener}
     *
     * @param ucListener the listener
     */
    public void removeClassLoaderListener( ClassLoaderListener ucListener );

    /**
     * Close this ClassLoader
     */
    public void close();
    
    /**
     * call if the startup scanning of the libraries is finished. This will also be called if not lib is loaded.
     */
    public void fireLibrariesLoadedEvent();    

    /**
     * A listener that is triggered from the {@link UpdateableClassLoader}.
     */
    public interface ClassLoaderListener {

        /**
         * if an url from a jar is added
         *
         * @param url the jar url
         */
        void urlAdded( URL url );

        /**
         * if a new UpdateableClassLoader is created with the classpath of the last UpdateableClassLoader
         *
         * @param classLoader the new {@link UpdateableClassLoader}
         */
        void classLoaderCreated( UpdateableClassLoader classLoader );

        /**
         * @param classLoader the {@link UpdateableClassLoader} to close
         */
        void classLoaderClosed( UpdateableClassLoader classLoader );
    }

}
