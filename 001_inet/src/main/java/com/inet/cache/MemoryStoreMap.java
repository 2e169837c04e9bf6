package com.inet.cache;

import com.inet.cache.internal.AbstractMap;
import com.inet.cache.internal.MemoryWriterFactory;

/**
 * Cache with timeout regarding access to the map.
 * Purpose is temporary data. After a specific time no one need this data again.
 */
public class MemoryStoreMap<K, V> extends AbstractMap<K, V> {

    /**
     * Creates a new cache for temporary data with a lot of changes using a memory map as storage. Usful for temporary
     * calclulated data in a running process.
     */
    @Deprecated
    public MemoryStoreMap() {
        // No timeout is set with this constructor.
        super(new MemoryWriterFactory<K, V>(), CacheStrategy.FrequentlyChanged);
    }

    /**
     * Creates a new cache for temporary data with a lot of changes using a memory map as storage. Usful for temporary
     * calclulated data in a running process.
     *
     * @param timeout the time to live
     * @param restartTimeoutAfterUse when true then the life for an entry will extend on usage
     */
    public MemoryStoreMap(int timeout, boolean restartTimeoutAfterUse) {
        super(new MemoryWriterFactory<K, V>(), CacheStrategy.FrequentlyChanged);
        // The timeout is applied after the storage is set up by the super constructor.
        setTimeout(timeout, restartTimeoutAfterUse);
    }

}
