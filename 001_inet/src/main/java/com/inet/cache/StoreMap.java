package com.inet.cache;

import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link Map} which stores objects on hard disk when the JRE has not enough memory.
 *
 * @param <K> The type of keys maintained by this map.
 * @param <V> The type of mapped values.
 */
public interface StoreMap<K, V> extends Map<K, V> {

    /**
     * Set timeout, which define, how long entries will life. The default is that no timeouts will be done.
     *
     * @param timeout the timeout in seconds.
     * @param restart If restart is set the to true the timeout will restart every time when the entry is used.
     * @see #setTimeoutCheck(Predicate)
     */
    void setTimeout( int timeout, boolean restart );

    /**
     * A custom check function which is executed before an entry times out. If the timeout entry should be really
     * removed return true. If function return false then the entry starts again its life period.
     *
     * @param timeoutCheck the check method.
     */
    void setTimeoutCheck( Predicate<DataMapEntry<K, V>> timeoutCheck );

    /**
     * Get the cache strategy.
     *
     * @return the strategy
     */
    @Nonnull
    CacheStrategy getStrategy();

    /**
     * <p>
     * Associates the specified value with the specified key in this map (optional operation). Some implementations may
     * swap the data to hard disk to with the help of a background thread. To get a hint if a object is load from hard
     * disk use the {@link DataMapEntry#getData()}. In this case optional storing date is unsupported. This method will
     * return the value from disk.
     *
     * @param key key with which the specified value is to be associated
     * @param value value to be associated with the specified key
     * @return the previous value associated with key, or null if there was no mapping for key. (A null return can also
     *         indicate that the map previously associated null with key, if the implementation supports null values.)
     */
    @Override
    V put( @Nonnull K key, @Nonnull V value );

    /**
     * Redeclared from Map with the same Object key type. AbstractMap forwards it straight to its
     * CacheMap and does not check the closed flag, so removal still works after close.
     */
    @Override
    V remove( Object key );

    /**
     * Get the mapped value when the object is in memory. The value can be null which means that either null was
     * explicitly set in the map or the object was not found.
     *
     * @param key the key.
     * @return the value when in memory otherwise null, can also be null when null was explicitly set.
     */
    @Nullable
    V getIfInMemory( K key );

    /**
     * Return the size of all object stored on disk.
     *
     * @return the size of all object stored on disk.
     */
    long getSwapSize();

    /**
     * Return the size of the object stored via the key on disk.
     *
     * @param key the key of the object
     * @return the size
     */
    long getSwapSize( K key );

    /**
     * Register for timeout events.
     *
     * @param listener the listener
     */
    void addTimeoutListener( CacheTimeoutListener<K, V> listener );

    /**
     * Reset timeout by a specified key.
     * 
     * @param key the key
     */
    void resetTimeout( K key );

    /**
     * Return the timeout by a specified key.
     * 
     * @param key the key
     * @return the time of the timeout in the format of {@link System#currentTimeMillis()}, {@link Long#MAX_VALUE} if
     *         there is no timeout or the key is not in the map
     */
    long timeout( K key );

    /**
     * Like {@link #getSwapSize()} but only takes the memory usage.
     *
     * @return the size
     */
    long getMemorySize();

    /**
     * Make a complete swap of memory only data in case of low memory.
     *
     * @return the number of bytes swapped.
     * @throws Exception if an exception occurred.
     */
    long swapAll() throws Exception;
}
