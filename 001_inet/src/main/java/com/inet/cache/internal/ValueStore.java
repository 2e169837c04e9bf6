package com.inet.cache.internal;

/**
 * A store from which a swapped value can be read back.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
interface ValueStore<K, V> {

    /**
     * Read a value that was written at the given position.
     *
     * @param entry the entry of the value
     * @param position the position of the value in the store
     * @return the value
     * @throws CacheLoadException if the value can't be read
     */
    V readValue( CacheEntry<K, V> entry, long position ) throws CacheLoadException;
}
