package com.inet.cache;

/**
 * Listener that is informed if an entry of a {@link StoreMap} times out.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public interface CacheTimeoutListener<K, V> {

    /**
     * Called after the entry was removed from the map because of its timeout.
     *
     * @param key the key of the entry
     * @param value the value of the entry if it was in memory, else null
     */
    void timeout( K key, V value );
}
