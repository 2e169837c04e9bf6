package com.inet.cache.internal;

/**
 * This entry holds information about a value that is written in a value store.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
@SuppressWarnings("javadoc")
class StoreSwapData<K, V> extends CacheValue<K, V>
{

    private final ValueStore<K, V> store;

    private final long position;

    private final long size;

    /**
     * The position in the store and the stored size in bytes are fixed when the value is written.
     */
    StoreSwapData( ValueStore<K, V> store, long position, long size )
    {
        this.store = store;
        this.position = position;
        this.size = size;
    }

    @Override
    public V load( CacheEntry<K, V> entry )
    {
        // Reads the value back from the store at the remembered position.
        return store.readValue( entry, position );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    long getSize()
    {
        return size;
    }

}
