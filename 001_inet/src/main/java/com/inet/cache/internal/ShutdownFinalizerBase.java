/*
 * Base for shutdown finalizers that release their files in finish; order returns one fixed value
 * unless a subclass overrides it.
 */
package com.inet.cache.internal;

import com.inet.cache.shutdown.ShutdownFinalizer;

/**
 * Closes the internal file
 */
@SuppressWarnings("javadoc")
public abstract class ShutdownFinalizerBase<K, V> implements ShutdownFinalizer
{

    abstract void finish();

    /**
     * {@inheritDoc}
     */
    @Override
    public int order()
    {
        return 1000001;
    }

}
