package com.inet.cache.internal;

/**
 * Value storage for the {@link DatabaseStore}.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
class DatabaseValue<K, V> extends CacheValue<K, V> {

    /**
     * The store that holds the row, read through on every load.
     */
    private final DatabaseStore<K, V> store;

    /**
     * Generated ID of the row that holds the serialized key and value together.
     */
    private final int id;

    /**
     * Byte length of the serialized key and value, fixed when the row was inserted.
     */
    private final long size;

    /**
     * Create a new entry.
     *
     * @param store the map that holds this entry
     * @param id    the id in the database
     * @param size  the size
     */
    DatabaseValue( DatabaseStore<K, V> store, int id, long size ) {
        this.store = store;
        this.id = id;
        this.size = size;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public V load( CacheEntry<K, V> entry ) {
        return store.readValue( entry, id );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    long getSize() {
        return size;
    }
}
