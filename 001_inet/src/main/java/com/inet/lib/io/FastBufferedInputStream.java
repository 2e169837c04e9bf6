/*
 * Buffers reads from another stream without synchronization. Every read takes bytes from buf
 * between pos and count and calls fill when that range is empty. fill either restarts at index 0
 * or, while a mark is set, keeps the bytes from markpos on by moving them to the front or growing
 * the buffer up to marklimit. Large reads without a mark bypass the buffer, and mark and reset
 * only move markpos and pos.
 */
package com.inet.lib.io;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * A buffered input stream like {@link java.io.BufferedInputStream} with unsynchronized methods. It supports mark and
 * reset.
 */
public class FastBufferedInputStream extends InputStream {

    /**
     * The underlying stream.
     */
    protected InputStream in;

    /**
     * The buffer.
     */
    protected byte[] buf;

    /**
     * The index one greater than the last valid byte in the buffer.
     */
    protected int count;

    /**
     * The index of the next byte to read from the buffer.
     */
    protected int pos;

    /**
     * The marked position in the buffer, -1 if there is none.
     */
    protected int markpos = -1;

    /**
     * The maximum read ahead after a mark.
     */
    protected int marklimit;

    /**
     * Creates a stream with a buffer of 8192 bytes.
     *
     * @param in the underlying stream
     */
    public FastBufferedInputStream(@Nonnull InputStream in) {
        this(in, 8192);
    }

    /**
     * Creates a stream with the given buffer size.
     *
     * @param in the underlying stream
     * @param size the size of the buffer
     */
    public FastBufferedInputStream(@Nonnull InputStream in, int size) {
        this.in = in;
        this.buf = new byte[size];
    }

    /**
     * Fills the buffer. The marked range is kept and the buffer grows if the mark limit needs it.
     *
     * @throws IOException if reading fails
     */
    private void fill() throws IOException {
        // Without a mark the buffer is simply reused from the start.
        if (markpos < 0) {
            pos = 0;
        } else if (pos >= buf.length) {
            if (markpos > 0) {
                // move the marked range to the start
                int sz = pos - markpos;
                // The marked bytes move to index 0: with a buffer of 8, markpos 5 and pos 8, 3
                // bytes are kept and reading continues at index 3.
                System.arraycopy(buf, markpos, buf, 0, sz);
                pos = sz;
                markpos = 0;
            } else if (buf.length >= marklimit) {
                // the mark limit is exceeded
                markpos = -1;
                // Past the limit the mark is dropped, so a later reset throws.
                pos = 0;
            } else {
                // Grows by doubling, capped at marklimit: length 8192 with limit 20000 becomes
                // 16384, then 20000, and after that the mark is dropped.
                byte[] nbuf = new byte[Math.min(buf.length * 2, marklimit)];
                System.arraycopy(buf, 0, nbuf, 0, pos);
                buf = nbuf;
            }
        }
        // count is set to pos first, so a read that returns -1 or 0 leaves no old bytes readable.
        count = pos;
        int n = in.read(buf, pos, buf.length - pos);
        if (n > 0) {
            count = n + pos;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException {
        if (pos >= count) {
            fill();
            if (pos >= count) {
                return -1;
            }
        }
        // Masking with 0xff maps the signed byte to 0..255, which keeps -1 free for end of stream.
        return buf[pos++] & 0xff;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // A zero-length request returns 0 at once, even at end of stream.
        if (len == 0) {
            return 0;
        }
        int n = 0;
        while (n < len) {
            int avail = count - pos;
            if (avail <= 0) {
                // With no mark to keep and at least a buffer's worth still wanted, the bytes are
                // read straight into the caller's array.
                if (markpos < 0 && len - n >= buf.length) {
                    // a large read without mark goes directly to the underlying stream
                    int r = in.read(b, off + n, len - n);
                    if (r <= 0) {
                        // At end of stream it returns what was already copied, or the underlying
                        // result when nothing was copied.
                        return n == 0 ? r : n;
                    }
                    n += r;
                } else {
                    fill();
                    avail = count - pos;
                    if (avail <= 0) {
                        return n == 0 ? -1 : n;
                    }
                }
            }
            if (avail > 0) {
                int cnt = Math.min(avail, len - n);
                System.arraycopy(buf, pos, b, off + n, cnt);
                pos += cnt;
                n += cnt;
            }
            // Stops once the underlying stream reports nothing available, so the call returns what
            // it has rather than waiting for more: a request for 100 with 30 buffered and nothing
            // available returns 30.
            if (n < len && in.available() <= 0) {
                break;
            }
        }
        return n;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        long avail = count - pos;
        if (avail <= 0) {
            // Without a mark and with an empty buffer, the skip goes straight to the underlying
            // stream.
            if (markpos < 0) {
                return in.skip(n);
            }
            // With a mark, the skipped bytes must stay in the buffer so reset can return to them,
            // so the skip goes through fill and never covers more than one buffer fill.
            fill();
            avail = count - pos;
            if (avail <= 0) {
                return 0;
            }
        }
        // Skips at most what is buffered, so the result can be less than n.
        long skipped = Math.min(avail, n);
        pos += (int)skipped;
        return skipped;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int available() throws IOException {
        int n = count - pos;
        int avail = in.available();
        // The sum is clamped at Integer.MAX_VALUE so it can't overflow to a negative value.
        return n > Integer.MAX_VALUE - avail ? Integer.MAX_VALUE : n + avail;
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
    public void mark(int readlimit) {
        // The buffer is not resized here; fill grows it only when reads reach its end.
        marklimit = readlimit;
        markpos = pos;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() throws IOException {
        // markpos is -1 before any mark and after fill has dropped a mark that went past its
        // limit.
        if (markpos < 0) {
            throw new IOException("Resetting to invalid mark");
        }
        pos = markpos;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        in.close();
    }
}
