package com.inet.classloader.jnlp;

import java.net.URL;

/**
 * A class loader to which jars can be added while the application runs.
 */
public interface BaseUpdateableClassLoader
{
    /**
     * Add a jar or directory to the class path.
     * 
     * @param url the location of the jar or directory
     */
    void addUrl( URL url );
}
