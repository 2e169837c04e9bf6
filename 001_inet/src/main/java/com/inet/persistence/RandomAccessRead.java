/*
 * Base class for reading the value of an entry at any position. Subclasses provide single-byte and
 * block reads, seek and length. This class adds the whole-buffer read and readCompletely on top of
 * the block read. readCompletely loops until the requested count or the end, because a single
 * block read may return fewer bytes than asked.
 */
package com.inet.persistence;

import java.io.Closeable;
import java.io.IOException;

/**
 * Read access with a position that can be set, to the content of a {@link PersistenceEntry}.
 */
public abstract class RandomAccessRead implements Closeable
{

    /**
     * Reads one byte.
     * @return the byte or -1 at the end
     * @throws IOException if reading fails
     */
    public abstract int read() throws IOException;

    /**
     * Reads up to len bytes.
     * @param b the buffer
     * @param off the offset in the buffer
     * @param len the maximum number of bytes
     * @return the number of bytes read or -1 at the end
     * @throws IOException if reading fails
     */
    public abstract int read( byte[] b, int off, int len ) throws IOException;

    /**
     * Sets the position of the next read.
     * @param pos the position
     * @throws IOException if it fails
     */
    public abstract void seek( long pos ) throws IOException;

    /**
     * @return the length of the content
     * @throws IOException if it fails
     */
    public abstract long length() throws IOException;

    /**
     * Reads up to the length of the buffer.
     * @param b the buffer
     * @return the number of bytes read or -1 at the end
     * @throws IOException if reading fails
     */
    public int read( byte[] b ) throws IOException
    {
        // Delegates to the block read with the whole buffer, so it may still fill the buffer only
        // partly.
        return read( b, 0, b.length );
    }

    /**
     * Reads until the buffer is full or the end is reached.
     * @param b the buffer
     * @return the number of bytes read or -1 at the end
     * @throws IOException if reading fails
     */
    public int readCompletely( byte[] b ) throws IOException
    {
        return readCompletely( b, 0, b.length );
    }

    /**
     * Reads until len bytes are read or the end is reached.
     * @param b the buffer
     * @param off the offset in the buffer
     * @param len the number of bytes
     * @return the number of bytes read or -1 at the end
     * @throws IOException if reading fails
     */
    public int readCompletely( byte[] b, int off, int len ) throws IOException
    {
        int total = 0;
        while( total < len )
        {
            // Each pass asks only for the bytes still missing and places them after those already
            // read.
            int read = read( b, off + total, len - total );
            if( read < 0 )
            {
                // At the end, a partial result is returned as its count, and only a read that got
                // nothing at all gives -1. For len 10, reads of 6 and then -1 return 6; an
                // immediate -1 returns -1.
                return total == 0 ? -1 : total;
            }
            total += read;
        }
        // With len 0 the loop never runs, and 0 is returned without reading.
        return total;
    }
}
