/*
 * Appends serialized values to one temporary file and reads them back by position. createSwapData
 * serializes outside the lock, then appends under the lock. It returns a StoreSwapData holding
 * this file, the position and the record length. readValue later opens the file separately to read
 * at that position. finish stops writing, and onShutdown also deletes the file.
 */
package com.inet.cache.internal;

import com.inet.classloader.ObjectStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;

import javax.annotation.Nullable;

/**
 * A temporary file with the name inet*.data into which values are swapped. Every value is written as an int with
 * its length followed by its Java serialization. The file is deleted on shutdown.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
class SwapFile<K, V> extends ShutdownFinalizerBase<K, V> implements ValueStore<K, V> {

    private final File file;

    @Nullable
    private RandomAccessFile output;

    /**
     * Kept in memory as the end of the file, and so as the position of the next record; changed
     * only under the lock.
     */
    private long fileSize;

    /**
     * Create a new swap file in the given directory.
     *
     * @param directory the directory of the file
     * @throws IOException if the file can't be created
     */
    SwapFile( File directory ) throws IOException {
        file = File.createTempFile( "inet", ".data", directory );
        output = new RandomAccessFile( file, "rw" );
    }

    /**
     * The current size of the file.
     *
     * @return the size in bytes
     */
    long getFileSize() {
        return fileSize;
    }

    /**
     * Write a value at the end of the file.
     *
     * @param key the key of the value
     * @param value the value, must be serializable
     * @return the pointer to the written value
     * @throws IOException if writing fails
     */
    CacheValue<K, V> createSwapData( K key, V value ) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try( ObjectOutputStream out = new ObjectStreams.CacheObjectOutputStream( bytes ) ) {
            out.writeObject( value );
        }
        byte[] data = bytes.toByteArray();
        long position;
        // Only seek and write are guarded, so the costly serialization of several values can run
        // in parallel.
        synchronized( this ) {
            if( output == null ) {
                throw new IOException( "Swap file is closed: " + file );
            }
            position = fileSize;
            output.seek( position );
            output.writeInt( data.length );
            output.write( data );
            // For example, a 100 byte serialization at fileSize 0 lands at position 0 and takes
            // 104 bytes, so the next value starts at 104.
            fileSize += 4 + data.length;
        }
        return new StoreSwapData<>( this, position, 4 + data.length );
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "unchecked" )
    @Override
    public V readValue( CacheEntry<K, V> entry, long position ) throws CacheLoadException {
        // A new read-only handle per call keeps reads away from the writer's file pointer and
        // still works after finish has closed output.
        try( RandomAccessFile in = new RandomAccessFile( file, "r" ) ) {
            in.seek( position );
            byte[] data = new byte[in.readInt()];
            in.readFully( data );
            try( ObjectInputStream objects = new ObjectStreams.CacheObjectInputStream( new ByteArrayInputStream( data ) ) ) {
                return (V)objects.readObject();
            }
        } catch( Exception ex ) {
            throw new CacheLoadException( entry.getKey(), ex );
        }
    }

    /**
     * Close the file for writing. Written values can still be read.
     */
    @Override
    synchronized void finish() {
        if( output != null ) {
            try {
                output.close();
            } catch( IOException ex ) {
                MemoryObserver.logger.debug( ex );
            }
            output = null;
        }
    }

    /**
     * Close and delete the file.
     */
    @Override
    public void onShutdown() {
        finish();
        // Delete comes after finish, so the write handle is closed before the file goes.
        file.delete();
    }
}
