package com.inet.lib.util;

import java.io.Closeable;

/**
 * Define a scope. When the scope is closed or left the entity is definitely not longer available.
 */
public interface Scope extends Closeable
{

    /**
     * Close the scope.<br>
     * This is an override of {@link Closeable#close()} without any Exception.
     */
    @Override
    void close();
}
