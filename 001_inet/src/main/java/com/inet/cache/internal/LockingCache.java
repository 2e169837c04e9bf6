package com.inet.cache.internal;

import com.inet.cache.ConnectionFactory;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.lib.util.NetworkFunctions;

import java.sql.SQLException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This Cache swaps out the values into a {@link DatabaseStore}. A {@link ReentrantReadWriteLock} protects the store:
 * inserting a value uses the read lock, closing the store uses the write lock.
 *
 * @param <K> Key type
 * @param <V> Value type
 */
public class LockingCache<K, V> extends SwapCacheBase<K, V> {

    @Nonnull
    private final DatabaseStore<K, V> store;

    private final ReentrantReadWriteLock lock;

    // Host id that marks the rows of this host. Rows of an earlier run on the same host are deleted at start.
    static final int hostId = NetworkFunctions.getLocalHost().hashCode();

    public LockingCache( ConnectionFactory factory, String tableName ) throws SQLException {
        lock = new ReentrantReadWriteLock();
        this.store = new DatabaseStore<>( factory, tableName );
        ShutdownManager.add( this.store );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable CacheValue<K, V> createSwapData( K key, V value ) throws Exception {
        // The read lock lets many threads insert at once. It only excludes close.
        lock.readLock().lock();
        try {
            return store.insert( key, (Object)value );
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void close() {
        // The write lock waits for running inserts to finish before rows are deleted and
        // connections closed.
        lock.writeLock().lock();
        try {
            store.onShutdown();
        } finally {
            lock.writeLock().unlock();
        }

        ShutdownManager.remove( store );
    }

}
