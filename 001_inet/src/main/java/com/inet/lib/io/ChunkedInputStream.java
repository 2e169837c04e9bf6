package com.inet.lib.io;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * InputStream of chunks without beginning, end and with unknown size at the beginning
 */
public abstract class ChunkedInputStream extends FastByteArrayInputStream {

    /**
     * An empty start buffer makes the first read, skip or available call ask nextChunk for
     * content.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Create an empty instance that fill itself as soon as content is available
     */
    public ChunkedInputStream() {
        super(EMPTY_BYTES);
    }

    /**
     * Create an instance with first bytes
     *
     * @param first the first bytes
     */
    public ChunkedInputStream(byte[] first) {
        super(first);
    }

    /**
     * Get the next chunk
     *
     * @return the content of the next chunk, null at end
     */
    protected abstract byte @Nullable [] nextChunk();

    /**
     * Get the count of valid bytes in the given chunk.
     *
     * @param b the next chunk
     * @return the count of valid bytes, the length of the chunk by default
     */
    protected int nextChunkCount(@Nonnull byte[] b) {
        return b.length;
    }

    /**
     * Fills the buffer of this object with the next chunk as soon as the current buffer has nothing left.
     */
    private void fillBuffer() {
        // The buffer is replaced only when the current one is used up. A null chunk keeps the
        // empty buffer, so the inherited methods then report end of stream.
        if (super.available() == 0) {
            byte[] b = nextChunk();
            if (b != null) {
                this.buf = b;
                this.pos = 0;
                // The count may be below b.length, so a subclass can return a partly filled array.
                this.count = nextChunkCount(b);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int available() {
        fillBuffer();
        return super.available();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean markSupported() {
        // Each new chunk replaces the buffer and earlier bytes are lost, so mark and reset cannot
        // work.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mark(int readAheadLimit) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() {
        fillBuffer();
        return super.read();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(byte[] b, int off, int len) {
        // A single call returns at most what is left of the current chunk. Callers must loop to
        // read across chunk boundaries.
        fillBuffer();
        return super.read(b, off, len);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long skip(long n) {
        fillBuffer();
        return super.skip(n);
    }
}
