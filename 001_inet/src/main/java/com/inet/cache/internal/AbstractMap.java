/*
 * Adapts a CacheMap to the StoreMap interface. The constructor builds the CacheMap over the given
 * SwapCacheBase and binds the two together; nearly every map, swap and timeout call then delegates
 * straight to that CacheMap. The factory is shared by the constructor's failure path, close,
 * finalize and subclasses through getWriterFactory. Of all the operations, only put refuses calls
 * after close; the others keep reaching the cache.
 */
package com.inet.cache.internal;

import com.inet.cache.CacheStrategy;
import com.inet.cache.CacheTimeoutListener;
import com.inet.cache.DataMapEntry;
import com.inet.cache.StoreMap;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * General implementation of the {@link StoreMap} interface. All data is held in memory but can be swapped when there is
 * not enough memory left.
 */
public abstract class AbstractMap<K, V> implements StoreMap<K, V> {

    @Nonnull
    private final SwapCacheBase<K, V> factory;

    @Nonnull
    private final CacheMap<K, V> cache;

    /**
     * Set by close and checked only in put; nothing resets it, so a closed map stays closed.
     */
    private boolean closed;

    /**
     * Constructor initialisation.
     * 
     * @param factory the related factory of each data entry.
     * @param cacheStrategy the cache strategy.
     */
    protected AbstractMap( @Nonnull SwapCacheBase<K, V> factory, @Nonnull CacheStrategy cacheStrategy ) {
        this.factory = factory;
        this.cache = new CacheMap<K, V>( factory, cacheStrategy );
        try {
            // If binding fails, close runs so the factory does not stay open. Any failure from
            // close is attached as suppressed, so the caller still sees the exception from bind.
            factory.bind( cache );
        } catch( Throwable t ) {
            // close on failure, keep the original exception
            try {
                close();
            } catch( Throwable suppressed ) {
                t.addSuppressed( suppressed );
            }
            throw t;
        }
    }

    /* (non-Javadoc)
     * @see com.inet.cache.StoreMap#swapAll() 
     */
    @Override
    public long swapAll() throws Exception {
        return cache.swapAll();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setTimeout( int timeout, boolean restart ) {
        cache.setTimeout( timeout, restart );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTimeoutCheck( Predicate<DataMapEntry<K, V>> timeoutCheck ) {
        cache.setTimeoutCheck( timeoutCheck );
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "javadoc" )
    @Override
    public @Nonnull CacheStrategy getStrategy() {
        return cache.getStrategy();
    }

    @Override
    public int size() {
        return cache.size();
    }

    @Override
    public boolean isEmpty() {
        return cache.isEmpty();
    }

    @Override
    public boolean containsKey( Object key ) {
        return cache.containsKey( key );
    }

    @Override
    public boolean containsValue( Object value ) {
        return cache.containsValue( value );
    }

    @Override
    public V get( Object key ) {
        return cache.get( key );
    }

    @Override
    public @Nullable V getIfInMemory( Object key ) {
        return cache.getIfInMemory( key );
    }

    @Override
    public long getSwapSize() {
        return cache.getSwapSize();
    }

    @Override
    public long getSwapSize( Object key ) {
        return cache.getSwapSize( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public V put( @Nonnull K key, @Nonnull V value ) {
        // Rejects new values with IllegalStateException once close has run.
        if( closed ) {
            throw new IllegalStateException( "StoreMap is closed" );
        }
        return cache.put( key, value );
    }

    @Override
    public V remove( Object key ) {
        return cache.remove( key );
    }

    @Override
    public void putAll( Map<? extends K, ? extends V> m ) {
        cache.putAll( m );
    }

    @Override
    public void clear() {
        cache.clear();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    @SuppressWarnings( "javadoc" )
    @Override
    protected void finalize() throws Throwable {
        // The cache is cleared before the factory is shut down.
        cache.clear();
        // freeMemory and the background writers in MemoryObserver hold this same monitor while
        // they evict and swap. Closing the factory under it keeps a swap pass from running against
        // a closed factory. The finally releases the monitor even if close throws.
        MemoryObserver.memoryMonitor.acquire();
        try {
            factory.close();
        } finally {
            MemoryObserver.memoryMonitor.release();
        }
    }

    /**
     * Close this map. The map will not accept new values afterwards.
     */
    public void close() {
        // The flag is set before the factory closes, so put already refuses values even if
        // factory.close throws. Unlike finalize, close neither clears the cache nor takes the
        // memory monitor.
        closed = true;
        factory.close();
    }

    @Override
    public @Nonnull Set<K> keySet() {
        return cache.keySet();
    }

    @Override
    public @Nonnull Collection<V> values() {
        return cache.values();
    }

    @Override
    public @Nonnull Set<Entry<K, V>> entrySet() {
        return cache.entrySet();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addTimeoutListener( CacheTimeoutListener<K, V> listener ) {
        cache.addTimeoutListener( listener );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetTimeout( K key ) {
        cache.resetTimeout( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long timeout( K key ) {
        return cache.timeout( key );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public long getMemorySize() {
        return cache.getMemorySize();
    }
    
    /**
     * @return The writer factory
     */
    protected SwapCacheBase<K, V> getWriterFactory() {
        // Returns the same factory that the CacheMap was built with and bound to in the
        // constructor.
        return factory;
    }
}
