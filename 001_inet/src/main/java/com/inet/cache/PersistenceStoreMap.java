package com.inet.cache;

import com.inet.cache.internal.AbstractMap;
import com.inet.cache.internal.PersistenceWriterFactory;
import com.inet.cache.internal.PersistentCache;
import com.inet.cache.internal.SwapCacheBase;
import com.inet.logging.Logger;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A cache that does not cache in memory, but out of memory, is backed by a dir in Persistence.
 */
public class PersistenceStoreMap extends AbstractMap<PersistenceKey, InetSerializable> {

    /**
     * The storage backend is chosen by createWriterFactory from the active Persistence.
     */
    public PersistenceStoreMap( @Nonnull String pathToDirectory ) throws IOException {
        this( createWriterFactory( pathToDirectory ) );
    }

    private PersistenceStoreMap(@Nonnull SwapCacheBase<PersistenceKey, InetSerializable> writerFactory) throws IOException {
        super( writerFactory, CacheStrategy.Normal );
    }

    /**
     * Reset the Persistence map if it can't be loaded.
     *
     * @param pathToDirectory path to cache directory
     * @param logger to log errors on a loading issue
     * @return the map, a new empty one if a reset was necessary
     * @throws IOException if no reset is possible
     */
    public static @Nonnull PersistenceStoreMap createPersistenceStoreMap( @Nonnull String pathToDirectory,
                                                                          @Nonnull Logger logger ) throws IOException {
        try {
            return new PersistenceStoreMap( pathToDirectory );
        } catch ( IOException e ) {
            // reset the map if initialization fails
            logger.error( e );
            // Deletes the whole cache directory, so all cached data is lost, then tries once more.
            // A second failure propagates its IOException.
            Persistence.getInstance().resolve( pathToDirectory ).deleteTree();
            return new PersistenceStoreMap( pathToDirectory );
        }
    }

    private static @Nonnull SwapCacheBase<PersistenceKey, InetSerializable> createWriterFactory( @Nonnull String pathToDirectory ) throws IOException {
        Persistence persistence = Persistence.getInstance();
        if (persistence instanceof FilePersistence) {
            // Path.resolve with an absolute string would ignore the persistence folder, so the
            // first character of the resolved path is cut off first.
            File result = ( (FilePersistence)persistence ).getPersistenceFolder()
                                                          .resolve( persistence.resolve( pathToDirectory ).getPath().substring( 1 ) )
                                                          .toFile();
            //noinspection ResultOfMethodCallIgnored
            result.mkdirs();
            // File persistence uses a PersistentCache directly on the folder. The result of mkdirs
            // is ignored, so a directory that could not be created only shows up in later access.
            return new PersistentCache( result, "persistence" );
        }
        // Any other Persistence backend goes through PersistenceWriterFactory.
        return new PersistenceWriterFactory( persistence.resolve( pathToDirectory ) );
    }

    @Override
    protected void finalize() throws Throwable {
        // Moves all entries out to storage before the instance is collected.
        swapAll();
    }
    
    /**
     * Removes unused data.
     */
    public void compact() {
        SwapCacheBase<PersistenceKey, InetSerializable> writerFactory = getWriterFactory();
        // Only PersistentCache supports compaction; for other backends this method does nothing.
        if ( writerFactory instanceof PersistentCache ) {
            ( (PersistentCache)writerFactory ).compact();
        }
    }

}
