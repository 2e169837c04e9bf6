package com.inet.lib.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream wrapper that counts the position of the read bytes from the start of the stream.
 */
public class PositionInputStream extends InputStream {

    private InputStream in;

    private long pos;

    private long markPos;

    /**
     * Create an instance for a source
     * 
     * @param in source
     */
    public PositionInputStream(InputStream in) {
        this.in = in;
    }

    /**
     * Get the actual stream position from the start
     * 
     * @return the position
     */
    public long getPosition() {
        return pos;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException {
        int i = in.read();
        // End of stream (-1) doesn't move the position.
        if (i >= 0) {
            pos++;
        }
        return i;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int count = in.read(b, off, len);
        // A result of -1 or 0 leaves the position unchanged.
        if (count > 0) {
            pos += count;
        }
        return count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long skip(long n) throws IOException {
        long count = in.skip(n);
        if (count > 0) {
            pos += count;
        }
        return count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mark(int readlimit) {
        in.mark(readlimit);
        // Remembers the position so reset can restore it. Works only if the wrapped stream
        // supports mark.
        markPos = pos;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() throws IOException {
        // If the wrapped reset throws, pos is not changed.
        in.reset();
        pos = markPos;
    }

    @Override
    public int read(byte b[]) throws IOException {
        // Goes through the counting method so these bytes are counted too.
        return read(b, 0, b.length);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    @Override
    public boolean markSupported() {
        return in.markSupported();
    }
}
