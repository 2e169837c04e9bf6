/*
 * A URLClassLoader that starts with an empty search path over its parent and exposes the protected
 * addURL through the interface method addUrl, so jars can be added while it runs.
 */
package com.inet.classloader;

import com.inet.classloader.jnlp.BaseUpdateableClassLoader;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * A {@link URLClassLoader} to which jars can be added. It starts without jars on top of its parent.
 */
public class UrlUpdateableClassLoader extends URLClassLoader implements BaseUpdateableClassLoader
{
    static
    {
        registerAsParallelCapable();
    }

    /**
     * Create a new instance.
     * 
     * @param parent the parent class loader
     */
    public UrlUpdateableClassLoader( ClassLoader parent )
    {
        // With no URLs, every lookup falls back to the parent until addUrl is called.
        super( new URL[0], parent );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addUrl( URL url )
    {
        addURL( url );
    }
}
