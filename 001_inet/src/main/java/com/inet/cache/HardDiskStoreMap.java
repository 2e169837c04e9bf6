/*
 * Gives AbstractMap a writer factory for the hard disk, so this map chooses only how values are
 * swapped and with which cache strategy. Storing, swapping out and loading are done by the base
 * class and that factory.
 */
package com.inet.cache;

import com.inet.cache.internal.AbstractMap;
import com.inet.cache.internal.HardDiskExternalDataWriterFactory;

import javax.annotation.Nonnull;

/**
 * A cache that swaps its values into temporary files in the default cache directory if there is not enough memory.
 * The values must be serializable. Close the map if it is no longer needed.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public class HardDiskStoreMap<K, V> extends AbstractMap<K, V> {

    /**
     * Creates a new cache that swaps to the hard disk.
     *
     * @param cacheStrategy the strategy to use for this cache
     */
    public HardDiskStoreMap( @Nonnull CacheStrategy cacheStrategy ) {
        super( new HardDiskExternalDataWriterFactory<K, V>( null ), cacheStrategy );
    }
}
