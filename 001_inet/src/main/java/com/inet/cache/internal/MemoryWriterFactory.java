/*
 * A swap backend with no backing store.
 */
package com.inet.cache.internal;

/**
 * A {@link SwapCacheBase} that holds all values in memory only. Nothing is ever written.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public class MemoryWriterFactory<K, V> extends SwapCacheBase<K, V> {

    /**
     * {@inheritDoc}
     */
    @Override
    CacheValue<K, V> createSwapData( K key, V value ) {
        // Null in place of swap data, so the values of this cache stay in memory.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void close() {
        // nothing to close
    }
}
