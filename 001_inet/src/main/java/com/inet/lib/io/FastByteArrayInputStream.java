/*
 * Reads bytes from a caller's array between pos and count, without copying the array and without
 * locking. Read and skip move pos forward, mark saves pos and reset restores it. The mark starts
 * at the offset, so a reset without an earlier mark returns to the start of the range.
 * readAheadLimit is ignored because all data stays in memory.
 */
package com.inet.lib.io;

import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * An input stream that reads from a byte array. It works like {@link java.io.ByteArrayInputStream} but its methods are
 * not synchronized. Subclasses can replace the buffer with the protected fields.
 */
public class FastByteArrayInputStream extends InputStream {

    /**
     * The buffer with the data.
     */
    protected byte[] buf;

    /**
     * The index of the next byte to read.
     */
    protected int pos;

    /**
     * The index one greater than the last valid byte in the buffer.
     */
    protected int count;

    /**
     * The position marked by {@link #mark(int)}.
     */
    protected int mark;

    /**
     * Creates a stream that reads the whole array.
     *
     * @param buf the input buffer, not copied
     */
    public FastByteArrayInputStream(@Nonnull byte[] buf) {
        this(buf, 0, buf.length);
    }

    /**
     * Creates a stream that reads a part of the array.
     *
     * @param buf the input buffer, not copied
     * @param offset the offset of the first byte to read
     * @param length the maximum count of bytes to read
     */
    public FastByteArrayInputStream(@Nonnull byte[] buf, int offset, int length) {
        this.buf = buf;
        this.pos = offset;
        // count is clipped to the array end. Example: a 10-byte buf with offset 4 and length 20
        // gives count 10, so 6 bytes are readable.
        this.count = Math.min(offset + length, buf.length);
        this.mark = offset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() {
        // The & 0xff turns a negative byte such as -1 into 255, so -1 is returned only at the end
        // of the data.
        return pos < count ? buf[pos++] & 0xff : -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(byte[] b, int off, int len) {
        if (pos >= count) {
            // At the end of the data a request for zero bytes returns 0, not -1, as InputStream
            // requires.
            return len == 0 ? 0 : -1;
        }
        // Reads at most what is left. Example: pos 8, count 10 and len 5 copy 2 bytes and return
        // 2.
        int n = Math.min(len, count - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long skip(long n) {
        // A negative n gives 0, so skip never moves backwards. The result fits an int because it
        // is bounded by count - pos.
        long k = Math.max(0, Math.min(n, count - pos));
        pos += (int)k;
        return k;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int available() {
        return count - pos;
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
    public void mark(int readAheadLimit) {
        mark = pos;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        pos = mark;
    }

    /**
     * Closing has no effect.
     */
    @Override
    public void close() {
        // nothing to release
    }
}
