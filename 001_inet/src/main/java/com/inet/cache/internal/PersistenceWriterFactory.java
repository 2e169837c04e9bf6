/*
 * Backs a cache of InetSerializable values with entries of a Persistence directory, one entry per
 * key. bind first registers the entries already in the directory as swapped values and keeps the
 * map. createSwapData writes a value when it is swapped out, and PersistenceValue reads it back by
 * building the named serializer. close swaps out whatever is still in memory, so the directory
 * ends up holding every value.
 */
package com.inet.cache.internal;

import com.inet.cache.InetSerializable;
import com.inet.cache.InetSerializer;
import com.inet.cache.PersistenceKey;
import com.inet.classloader.LoaderUtils;
import com.inet.persistence.PersistenceEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

/**
 * A {@link SwapCacheBase} that writes every value into its own entry of a directory of a Persistence that is not
 * file based. The entry holds the class name of the serializer followed by the serialized value.
 */
public class PersistenceWriterFactory extends SwapCacheBase<PersistenceKey, InetSerializable> {

    private final PersistenceEntry directory;

    @Nullable
    private CacheMap<PersistenceKey, InetSerializable> entries;

    /**
     * Create a writer for the given directory.
     *
     * @param directory the directory in the Persistence
     */
    public PersistenceWriterFactory( PersistenceEntry directory ) {
        this.directory = directory;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( { "rawtypes", "unchecked" } )
    @Override
    CacheValue<PersistenceKey, InetSerializable> createSwapData( PersistenceKey key, InetSerializable value ) throws Exception {
        // The key's text names the entry, and bind turns entry names back into keys.
        PersistenceEntry entry = directory.resolve( key.keyValue() );
        InetSerializer serializer = value.getSerializer();
        byte[] name = serializer.getClass().getName().getBytes( StandardCharsets.UTF_8 );
        try( OutputStream out = entry.getOutputStream() ) {
            // One byte with the length of the serializer class name, then the name, then the
            // serializer's own data.
            out.write( name.length );
            out.write( name );
            serializer.write( out, value );
        }
        // The stream is already closed here, so the entry is complete once this value is returned.
        return new PersistenceValue( entry );
    }

    /**
     * Register the values that are already stored in the directory.
     */
    @Override
    void bind( CacheMap<PersistenceKey, InetSerializable> cacheMap ) {
        entries = cacheMap;
        for( PersistenceEntry entry : directory.getChildren() ) {
            cacheMap.putValue( PersistenceKey.createFromDeserializedKey( entry.getName() ), new PersistenceValue( entry ) );
        }
    }

    /**
     * Write all values that are only in memory.
     */
    @Override
    void close() {
        CacheMap<PersistenceKey, InetSerializable> cacheMap = entries;
        if( cacheMap != null ) {
            try {
                // Errors are logged, not thrown, so close always returns normally.
                cacheMap.swapAll();
            } catch( Exception ex ) {
                MemoryObserver.logger.error( ex );
            }
        }
    }

    /**
     * A value stored in an entry of the Persistence.
     */
    private static class PersistenceValue extends CacheValue<PersistenceKey, InetSerializable> {

        private final PersistenceEntry entry;

        PersistenceValue( PersistenceEntry entry ) {
            this.entry = entry;
        }

        @SuppressWarnings( "rawtypes" )
        @Override
        public InetSerializable load( CacheEntry<PersistenceKey, InetSerializable> cacheEntry ) throws CacheLoadException {
            try( InputStream in = entry.getInputStream() ) {
                if( in == null ) {
                    throw new IOException( "No data for " + entry.getPath() );
                }
                // Reads the length byte, then exactly that many name bytes; the rest of the stream
                // belongs to the serializer.
                byte[] name = in.readNBytes( in.read() );
                String className = new String( name, StandardCharsets.UTF_8 );
                // Needs the public no-argument constructor that InetSerializable asks of
                // serializer classes.
                InetSerializer serializer = (InetSerializer)LoaderUtils.classForName( className, null ).getDeclaredConstructor().newInstance();
                return serializer.read( in );
            } catch( Exception ex ) {
                // Any failure, a missing entry included, comes back as a CacheLoadException for
                // this key.
                throw new CacheLoadException( cacheEntry.getKey(), ex );
            }
        }

        @Override
        long getSize() {
            return entry.size();
        }

        @Override
        void clear() {
            entry.deleteValue();
        }
    }
}
