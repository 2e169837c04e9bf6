package com.inet.cache;

import com.inet.cache.internal.AbstractMap;
import com.inet.cache.internal.LockingCache;

import java.sql.SQLException;

/**
 * The database cache.
 *
 * @param <K> Key type
 * @param <V> Value type
 */
public class DatabaseStoreMap<K, V> extends AbstractMap<K, V>{

    /**
     * Creates a new database cache based on a relational database. The database stores the data externally in a blob.
     *
     * @param connectionFactory create the connection to the database
     * @throws SQLException if creation of tables fails
     */
    @SuppressWarnings( "resource" )
    public DatabaseStoreMap( ConnectionFactory connectionFactory ) throws SQLException {
        // Uses CacheStrategy.Normal.
        this(connectionFactory, CacheStrategy.Normal);
    }

    /**
     * Creates a new database cache based on a relational database. The database stores the data externally in a blob.
     *
     * @param connectionFactory create the connection to the database
     * @param cacheStrategy the strategy to use for this cache
     * @throws SQLException if creation of tables fails
     */
    @SuppressWarnings( "resource" )
    public DatabaseStoreMap( ConnectionFactory connectionFactory, CacheStrategy cacheStrategy ) throws SQLException {
        // Every instance passes the same name "DATACACHE" to LockingCache. Only the connection
        // factory and the strategy differ between instances.
        super( new LockingCache<>( connectionFactory, "DATACACHE" ), cacheStrategy );
    }
}
