package com.inet.cache.internal;

import com.inet.cache.InetSerializable;
import com.inet.cache.PersistenceKey;

/**
 * This entry holds information about a value that is written in the swap file.
 */
@SuppressWarnings("javadoc")
public class FileSwapData extends CacheValue
{

    private final SwapFileStore fileStore;

    /**
     * Byte offset of the record in the data file.
     */
    private final long pos;

    private final long size;

    /**
     * Byte offset of the index record in the index file, used by clear to mark it removed.
     */
    private final int index;

    FileSwapData( SwapFileStore fileStore, long pos, long size, int index )
    {
        this.fileStore = fileStore;
        this.pos = pos;
        this.size = size;
        this.index = index;
    }

    public InetSerializable readValue( CacheEntry<PersistenceKey, InetSerializable> entry )
    {
        return fileStore.loadEntry( entry, pos );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    long getSize()
    {
        return size;
    }

    @Override
    void clear()
    {
        // Only the index record is marked; the data bytes stay in the file until a compact.
        fileStore.markRemoved( index );
    }

    /**
     * The file position where this swap hold the data.
     * 
     * @return the pos
     */
    public long getPosition()
    {
        return pos;
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public Object load( CacheEntry entry ) throws CacheLoadException
    {
        // Reads from the position fixed at creation; during a compact, the store may redirect it
        // to a moved position.
        return readValue( entry );
    }

}
