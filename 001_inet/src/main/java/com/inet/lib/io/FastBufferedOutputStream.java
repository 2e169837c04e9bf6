/*
 * Collects bytes in its own array and passes them to the wrapped stream in blocks, so the wrapped
 * stream only ever receives write(byte[], int, int) calls. Both write methods fill buf from index
 * 0 up to count. flushBuffer hands the filled part on and resets count. flush and close go through
 * flushBuffer first, so no buffered bytes are lost. The methods are unsynchronized, so one
 * instance must not be shared between threads without outside locking.
 */
package com.inet.lib.io;

import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * A buffered output stream like {@link java.io.BufferedOutputStream} with unsynchronized methods. The underlying stream
 * only receives {@link OutputStream#write(byte[], int, int)} calls.
 */
public class FastBufferedOutputStream extends OutputStream {

    /**
     * The underlying stream.
     */
    protected OutputStream out;

    /**
     * The buffer.
     */
    protected byte[] buf;

    /**
     * The count of valid bytes in the buffer.
     */
    protected int count;

    /**
     * Creates a stream with a buffer of 8192 bytes.
     *
     * @param out the underlying stream
     */
    public FastBufferedOutputStream(@Nonnull OutputStream out) {
        this(out, 8192);
    }

    /**
     * Creates a stream with the given buffer size.
     *
     * @param out the underlying stream
     * @param size the size of the buffer
     */
    public FastBufferedOutputStream(@Nonnull OutputStream out, int size) {
        this.out = out;
        this.buf = new byte[size];
    }

    /**
     * Writes the buffer to the underlying stream.
     *
     * @throws IOException if writing fails
     */
    private void flushBuffer() throws IOException {
        if (count > 0) {
            out.write(buf, 0, count);
            count = 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(int b) throws IOException {
        // A full buffer is written only when the next byte arrives. After exactly buf.length
        // single-byte writes, the bytes are still held until another write, flush or close.
        if (count >= buf.length) {
            flushBuffer();
        }
        buf[count++] = (byte)b;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // With a buffer of 8192, a write of 8192 or more bytes skips the copy. The bytes already
        // buffered are flushed first, so the output keeps its order.
        if (len >= buf.length) {
            // larger than the buffer: write directly
            flushBuffer();
            out.write(b, off, len);
            return;
        }
        // If len does not fit into the free space, the buffer is emptied first, and because len <
        // buf.length here it always fits afterwards. Example: size 8192, count 8000 and len 500
        // flush the buffer, then copy into indexes 0 to 499.
        if (len > buf.length - count) {
            flushBuffer();
        }
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws IOException {
        flushBuffer();
        out.flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        // The try-with-resources closes out even when flushBuffer throws; an exception from close
        // is then attached as suppressed.
        try (OutputStream o = out) {
            flushBuffer();
        }
    }
}
