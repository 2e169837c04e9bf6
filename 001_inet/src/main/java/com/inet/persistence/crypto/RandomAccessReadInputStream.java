package com.inet.persistence.crypto;

import com.inet.persistence.RandomAccessRead;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream view over a RandomAccessRead. It tracks its own position so that mark, reset and
 * skip can be done by seeking the source.
 */
public class RandomAccessReadInputStream extends InputStream {

    private RandomAccessRead source;

    /**
     * Current read position in stream
     */
    private int position = 0;

    /**
     * If set, this will restore the start position on source after closing it.
     */
    private boolean resetOnClose = false;

    /**
     * Current mark location.
     */
    private int mark = -1;

    /**
     * Create a wrapper that closes the source on close.
     *
     * @param source the source to wrapper.
     */
    public RandomAccessReadInputStream( RandomAccessRead source ) {
        this.source = source;
    }

    /**
     * Create a wrapper that is optional reset the source to position 0.
     *
     * @param source the source to wrapper.
     * @param reset if true, the source will be then readed again, else the source will be closed.
     */
    public RandomAccessReadInputStream( RandomAccessRead source, boolean reset ) {
        this.source = source;
        this.resetOnClose = reset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read( byte[] b, int off, int len ) throws IOException {
        int read = source.read( b, off, len );
        // The -1 returned at end of data must not move the position.
        position += read > 0 ? read : 0;
        return read;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read( byte[] b ) throws IOException {
        int read = source.read( b );
        position += read > 0 ? read : 0;
        return read;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException {
        int read = source.read();
        if( read >= 0 ) {
            position++;
        }
        return read;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void mark( int readlimit ) {
        // readlimit is ignored: the source can seek, so reset can return to a mark any distance
        // back.
        mark = position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean markSupported() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int available() throws IOException {
        // The source length is cast to int before the position is subtracted.
        return (int)source.length() - position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long skip( long n ) throws IOException {
        // Clamped to the remaining bytes. For example, length 100, position 90 and skip(50) seeks
        // to 100 and returns 10.
        n = Math.min( n, source.length() - position );
        source.seek( position + n );
        position += n;
        return n;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void reset() throws IOException {
        // Without a mark, reset rewinds to position 0.
        if( mark >= 0 ) {
            source.seek( mark );
            position = mark;
        } else {
            source.seek( 0 );
            position = 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        // With resetOnClose the source stays open, rewound to 0, so the caller can read it again;
        // otherwise it is closed.
        if( resetOnClose ) {
            source.seek( 0 );
        } else {
            source.close();
        }
    }
}
