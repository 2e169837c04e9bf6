package com.inet.cache.internal;

import com.inet.cache.CacheManager;
import com.inet.cache.shutdown.ShutdownManager;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * A {@link SwapCacheBase} which quantity is stored on the hard disk. Data is written to a swap file until it exceeds
 * a maximal size, then a new swap file is started.
 *
 * @param <K> the type of keys maintained by SwapFile.
 * @param <V> the type of mapped values.
 */
public class HardDiskExternalDataWriterFactory<K, V> extends SwapCacheBase<K, V> {

    /**
     * Rollover limit for one swap file. A file reporting 5,000,001 makes the next write start a
     * new file, while one at exactly 5,000,000 keeps receiving data.
     */
    public static final int SWAP_FILE_SIZE = 5000000;

    /**
     * Shared by all factories in the JVM. Each directory is purged at most once, even when many
     * factories use it or are built on several threads at once.
     */
    private static final Set<File> cleanedDirectories = ConcurrentHashMap.newKeySet();

    /**
     * Filled on the first call to getDefaultDir and reused afterwards.
     */
    private static File defaultDirectory;

    private final File directory;

    @Nullable
    private SwapFile<K, V> swapFile;

    /**
     * Swap files may be written at the same time or handed out to reader threads.
     * Use a read-write lock to manage access.
     */
    private final ReentrantReadWriteLock swapLock = new ReentrantReadWriteLock();

    /**
     * Constructor initialization of SwapFile.
     *
     * @param directory where the SwapFile should be located. If null a directory in the temp directory will be taken
     *            instead.
     * @throws IllegalStateException if a problem with hard disk occurred.
     */
    public HardDiskExternalDataWriterFactory( @Nullable File directory ) throws IllegalStateException {
        // A null directory selects the per-user folder under java.io.tmpdir.
        if( directory == null ) {
            directory = getDefaultDir();
        }
        this.directory = directory;
        cleanDirectory( directory );
    }

    private static void cleanDirectory( final File directory ) throws IllegalStateException {
        // add is false for a directory already seen, so a second factory never deletes swap files
        // that an earlier factory in this JVM is still writing.
        if( cleanedDirectories.add( directory ) ) {
            //delete remaining swap files
            File[] files = directory.listFiles();
            // listFiles gives null when the directory cannot be listed. Nothing is deleted then,
            // but the space check still runs.
            if( files != null ) {
                for( File file : files ) {
                    String name = file.getName();
                    // Only names of the form inet*.data are removed; other files in the directory
                    // are left alone.
                    if( name.startsWith( "inet" ) && name.endsWith( ".data" ) ) {
                        file.delete();
                    }
                }
            }
            // Runs after the purge, so space freed by deleting leftover files is already counted.
            CacheManager.checkHardDiskSpace( directory, 256, "hard disk cache" );
        }
    }

    /**
     * Return the default temp dir for swap file creation.
     *
     * @return the default dir
     */
    @SuppressFBWarnings(value="PATH_TRAVERSAL_IN", justification="The default directory is determined using the java temporary directory, the user name and an internal prefix.")
    public static File getDefaultDir() {
        if( defaultDirectory == null ) {
            // Run privileged so the property reads and mkdirs use this library's own permissions
            // when a security manager is present.
            defaultDirectory = AccessController.doPrivileged( (PrivilegedAction<File>)( () -> {
                String tmpdir = System.getProperty( "java.io.tmpdir" );
                String userName = System.getProperty( "user.name" );
                // For example, <tmpdir>/com.inet.cache-<user.name>, one folder per OS user. mkdirs
                // is false when the folder already exists, and that case is still used.
                File baseDir = new File( new File( tmpdir ), "com.inet.cache-" + userName );
                baseDir.mkdirs();
                return baseDir;
            } ) );
        }
        return defaultDirectory;
    }
    
    /**
     * Get the free space. The parent is used, when a file is not valid.
     * 
     * @param file the file
     * @return the free space or 0 when nothing is found.
     */
    public static long freeSpace(File file) {
        long freeSpace = 0;
        // A path that does not exist reports 0 free space, so walk up to the first ancestor that
        // reports some. The result stays 0 only if no ancestor reports any.
        while (file != null && (freeSpace = file.getFreeSpace()) == 0) {
            file = file.getParentFile();
        }
        return freeSpace;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    CacheValue<K, V> createSwapData( K key, V value ) throws Exception {
        // Check if a swap file was not set before
        if( swapFile == null ) {
            // Double-checked creation under the write lock, so exactly one thread creates and
            // registers the first swap file.
            swapLock.writeLock().lock();
            try {
                // Recheck
                if( swapFile == null ) {
                    swapFile = new SwapFile<>( directory );
                    ShutdownManager.add( swapFile );
                }
            } finally {
                swapLock.writeLock().unlock();
            }
        }

        // Check if the old SwapFile must be swapped
        if( swapFile.getFileSize() > SWAP_FILE_SIZE && swapLock.writeLock().tryLock() ) {
            // Only reached when tryLock succeeded. A thread that cannot get the lock does not
            // wait; it writes into the current file, which can grow past the limit meanwhile.
            try {
                // recheck with lock to check if another thread has already replaced the existing swapFile
                if( swapFile.getFileSize() > SWAP_FILE_SIZE ) {
                    SwapFile<K, V> oldSWS = swapFile;

                    // The new file is installed before the old one is finished, so every write
                    // after the unlock lands in the new file.
                    swapFile = new SwapFile<>( directory );
                    ShutdownManager.add( swapFile );

                    // Finish the old one
                    oldSWS.finish();
                }
            } finally {
                swapLock.writeLock().unlock();
            }
        }
        // We use a read lock only here to allow to write and create at the same time.
        swapLock.readLock().lock();
        try {
            // Many threads may write into the same SwapFile under the shared read lock. Rollover
            // and close take the write lock, so finish() and onShutdown() never overlap a write
            // still in progress.
            return swapFile.createSwapData( key, value );
        } finally {
            swapLock.readLock().unlock();
        }
    }

    /**
     * Shut down the current swap file before close.
     */
    @Override
    void close() {
        // Read once into a local. Null means nothing was ever swapped, so there is no file to shut
        // down.
        SwapFile<K, V> swapFile = this.swapFile;
        if( swapFile == null ) {
            return;
        }
        // The write lock waits for in-flight createSwapData calls to finish before the file shuts
        // down.
        swapLock.writeLock().lock();
        try {
            swapFile.onShutdown();
        } finally {
            swapLock.writeLock().unlock();
        }
        // Deregistered after shutting it down, so JVM exit does not run onShutdown on it a second
        // time.
        ShutdownManager.remove( swapFile );
    }
}
