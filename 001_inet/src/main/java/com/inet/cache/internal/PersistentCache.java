/*
 * Swap backend whose values live in a disk file store. createSwapData writes a value and returns
 * its FileSwapData, bind loads the stored index into the cache map, compact closes the gaps left
 * by removed values, and close shuts the store down and unregisters it. The constructor first
 * checks for 256 MB of free disk space, then registers the store with ShutdownManager so it is
 * shut down even if close is never called.
 */
package com.inet.cache.internal;

import com.inet.cache.CacheManager;
import com.inet.cache.InetSerializable;
import com.inet.cache.PersistenceKey;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.error.ErrorCode;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

/**
 * A Cache that implements the storage file.
 */
public class PersistentCache extends SwapCacheBase<PersistenceKey, InetSerializable>
{

    private final SwapFileStore fileStore;

    public PersistentCache( File relativDir, String name ) throws IOException
    {
        CacheManager.checkHardDiskSpace( relativDir, MIN_REQUIRED_SPACE_MB, "persistence cache" );
        this.fileStore = new SwapFileStore( relativDir, name );
        ShutdownManager.add( this.fileStore );
    }

    @Override
    @Nullable CacheValue<PersistenceKey, InetSerializable> createSwapData( PersistenceKey key, InetSerializable value ) throws Exception
    {
        return fileStore.writeEntry( key, value );
    }

    @Override
    void close()
    {
        fileStore.onShutdown();
        ShutdownManager.remove( fileStore );
    }

    @Override
    void bind( CacheMap<PersistenceKey, InetSerializable> cacheMap )
    {
        try
        {
            fileStore.loadIndex( cacheMap );
        }
        catch( IOException ex )
        {
            // bind declares no checked exception, so an IOException from loading the index is
            // passed to ErrorCode.throwAny and rethrown.
            throw ErrorCode.throwAny( ex );
        }
    }

    public void compact()
    {
        try
        {
            fileStore.compact();
        }
        catch( Exception ex )
        {
            throw ErrorCode.throwAny( ex );
        }
    }

}
