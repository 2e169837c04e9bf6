/*
 * Stand-in for the API of the process bridge host (plugin "processbridge"), which is not part of this tree.
 */
package com.inet.processbridge.api;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * An API made of the classes that are added.
 */
public class DefaultProcessBridgeApi implements ProcessBridgeApi
{
    private final boolean        asynchronous;

    @Nonnull
    private final List<Class<?>> classes = new ArrayList<>();

    /**
     * Creates a synchronous API.
     */
    public DefaultProcessBridgeApi()
    {
        this( false );
    }

    /**
     * Creates an API.
     *
     * @param asynchronous true if each call runs on its own thread
     */
    public DefaultProcessBridgeApi( boolean asynchronous )
    {
        this.asynchronous = asynchronous;
    }

    /**
     * Adds a class whose public static methods are called.
     *
     * @param clazz the class
     */
    public void add( @Nonnull Class<?> clazz )
    {
        classes.add( clazz );
    }

    @Override
    @Nonnull
    public List<Class<?>> getClasses()
    {
        return classes;
    }

    @Override
    public boolean isAsynchronous()
    {
        return asynchronous;
    }
}
