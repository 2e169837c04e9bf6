package com.inet.cache;

import java.util.Map;

/**
 * An entry of a {@link StoreMap}.
 *
 * @param <K> the type of the key
 * @param <V> the type of the value
 */
public interface DataMapEntry<K, V> extends Map.Entry<K, V> {

    /**
     * The time at which this entry expires.
     *
     * @return the expiry in the format of {@link System#currentTimeMillis()}, {@link Long#MAX_VALUE} if it never
     *         expires
     */
    long timeout();
}
