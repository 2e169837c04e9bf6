/*
 * Turns a RandomAccessFile into an OutputStream that appends one record at a time. Each write
 * first calls startWrite, which takes a lock on the first write of a record and notes the start
 * position. getWriteStart then tells where that record begins, and endWrite hands the file to the
 * next thread. Callers must call endWrite after each record, or other threads block.
 */
package com.inet.cache.internal;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Appends records to the data file of a {@link SwapFileStore}. The first write of a record locks the writer for the
 * current thread and remembers where the record starts; {@link #endWrite()} releases it for the next record.
 */
class DataFileWriter extends OutputStream {

    private final RandomAccessFile file;

    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Read and written only by the thread that holds lock.
     */
    private long writeStart;

    /**
     * Open the data file.
     *
     * @param dataFile the file
     * @param append true, to write after the existing data; false, to truncate the file
     * @throws IOException if the file can't be opened
     */
    DataFileWriter( File dataFile, boolean append ) throws IOException {
        file = new RandomAccessFile( dataFile, "rw" );
        if( !append ) {
            file.setLength( 0 );
        }
        // Puts the pointer at the end, so the first record follows any existing data; after
        // truncation that is position 0.
        file.seek( file.length() );
    }

    /**
     * Lock the writer for the current thread if this is the first write of a record.
     */
    private void startWrite() throws IOException {
        // Checking first keeps all of a record's writes at one hold count, so the single unlock in
        // endWrite frees the lock.
        if( !lock.isHeldByCurrentThread() ) {
            lock.lock();
            // Taken after the lock is acquired, so another thread's record can't move it.
            writeStart = file.getFilePointer();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( int b ) throws IOException {
        startWrite();
        file.write( b );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( byte[] b, int off, int len ) throws IOException {
        startWrite();
        file.write( b, off, len );
    }

    /**
     * The position of the first byte of the current record.
     *
     * @return the position
     */
    long getWriteStart() {
        return writeStart;
    }

    /**
     * End the current record and release the writer.
     */
    void endWrite() {
        if( lock.isHeldByCurrentThread() ) {
            lock.unlock();
        }
    }

    /**
     * Set the position of the next write, for example after the file was compacted.
     *
     * @param position the new position
     * @throws IOException if an I/O error occurs
     */
    void seek( long position ) throws IOException {
        file.seek( position );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        file.close();
    }
}
