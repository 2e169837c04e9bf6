package com.inet.cache.internal;

import javax.annotation.Nullable;

/**
 * Base class for caches that can swap out their values.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
@SuppressWarnings("javadoc")
public abstract class SwapCacheBase<K, V>
{

    /**
     * Free disk space in MB checked before a persistent cache is created.
     */
    public static final int MIN_REQUIRED_SPACE_MB = 256;

    /**
     * A null result means nothing was written.
     */
    abstract @Nullable CacheValue<K, V> createSwapData( K key, V value ) throws Exception;

    abstract void close();

    /**
     * Does nothing unless a subclass needs the owning map.
     */
    void bind( CacheMap<K, V> cacheMap )
    {
    }

}
