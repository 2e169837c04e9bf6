package com.inet.cache.internal;

/**
 * Cache value. This value should store the value indirectly. For example you can load the value from disc or database if
 * needed.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public abstract class CacheValue<K, V> {

    /**
     * Return the data of this value or wrap into a {@link CacheLoadException} if something goes wrong.
     * 
     * @param entry the cache entry to read from
     * @return the data
     * @throws CacheLoadException thrown if the returned value is wrong and the key does not check
     */
    public abstract V load( CacheEntry<K, V> entry ) throws CacheLoadException;

    /**
     * Size in bytes when stored in swap.
     * 
     * @return the size
     */
    abstract long getSize();

    /**
     * Clear all resources.
     */
    void clear() {
        // nothing to release by default
    }
}
