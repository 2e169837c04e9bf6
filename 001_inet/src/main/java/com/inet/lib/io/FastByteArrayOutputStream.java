package com.inet.lib.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.LinkedList;

import javax.annotation.Nonnull;

/**
 * This class implements an output stream in which the data is written into byte arrays which can grow until the
 * heap limit. The buffer automatically grows as data is written to it. The data can be retrieved using toByteArray()
 * and toString().
 * <p/>
 * The implemented output stream works similar to {@link java.io.ByteArrayOutputStream} but does not copy the existing
 * content when the buffer grows. The backend uses a linked list of byte arrays as storage to avoid large copies on
 * large writes until {@link #toByteArray()} is called.
 */
public class FastByteArrayOutputStream extends OutputStream {

    /**
     * The current buffer. As soon as it is full then a new one is created and the old one referenced in the list.
     */
    private byte[] buffer;

    /**
     * All full buffers are on this list. They are only copied together in toByteArray.
     */
    private LinkedList<byte[]> blocks;

    /**
     * A counter for the size of all blocks in the list
     */
    private int filledSize;

    /**
     * Count of the bytes in the current buffer. This value is the write position in the current buffer.
     */
    private int count;

    /**
     * Creates a new byte array output stream with an actual buffer capacity of 8192 bytes. The buffer capacity is
     * automatically increased as required.
     */
    public FastByteArrayOutputStream() {
        this(8192);
    }

    /**
     * Creates a new byte array output stream with an actual buffer capacity of the indicated size, in bytes.
     *
     * @param size capacity of the initial buffer
     */
    public FastByteArrayOutputStream(int size) {
        this.buffer = new byte[size];
    }

    /**
     * Gets the current size of the buffer.
     *
     * @return the value of the current count in bytes
     */
    public int size() {
        // filledSize counts only the full blocks in the list. count adds the used part of the
        // current buffer.
        return filledSize + count;
    }

    /**
     * Closing a byte array output stream has no effect. The methods in this class can be called after the stream has
     * been closed without generating an IOException.
     */
    @Override
    public void close() {
        // do nothing
    }

    /**
     * Creates a newly allocated byte array and fill it with the current collected bytes in the buffer.
     *
     * @return a copy of all data
     */
    @Nonnull
    public byte[] toByteArray() {
        // Example: blocks of 8192 and 16384 bytes plus count 100 give an array of 24676 bytes.
        byte[] array = new byte[size()];
        int offset = 0;
        if (blocks != null) {
            for (byte[] b : blocks) {
                // Every block in the list is completely full, so its whole length is copied.
                System.arraycopy(b, 0, array, offset, b.length);
                offset += b.length;
            }
        }
        System.arraycopy(buffer, 0, array, offset, count);
        return array;
    }

    /**
     * Creates a new {@link String}, constructed from the current collected bytes in the buffer,
     * byte by byte, using the platform's default character set.
     *
     * @return the contents of the buffer, as a Unicode string.
     */
    @Override
    @Nonnull
    public String toString() {
        return new String(toByteArray());
    }

    /**
     * Creates a new {@link String}, constructed from the current collected bytes in the buffer,
     * byte by byte, using the given character set.
     * 
     * @param charset character set to use for decoding bytes, not null
     * @return the contents of the buffer, as a Unicode string.
     */
    @Nonnull
    public String toString(@Nonnull Charset charset) {
        return new String(toByteArray(), charset);
    }

    /**
     * Writes the specified byte to this output stream. The general contract for write is that one byte is written to
     * the output stream. The byte to be written is the eight low-order bits of the argument b. The 24 high-order bits
     * of b are ignored.
     *
     * @param b the byte
     */
    @Override
    public void write(int b) {
        // A single byte needs only one free slot. addBuffer(1) still doubles the size.
        if (count == buffer.length) {
            addBuffer(1);
        }
        buffer[count++] = (byte)b;
    }

    /**
     * Writes b.length bytes from the specified byte array to this byte array output stream.
     *
     * @param b the data.
     */
    @Override
    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    /**
     * Writes length bytes from the specified byte array starting at offset to this byte array output stream.
     *
     * @param b      the data.
     * @param offset the start offset in the data.
     * @param length the number of bytes to write.
     */
    @Override
    public void write(byte b[], int offset, int length) {
        // Rejects a negative offset or length, or a range past the end of b, before anything is
        // written.
        if (offset < 0 || offset + length > b.length || length < 0) {
            throw new IndexOutOfBoundsException();
        }
        int currentBufferSize = buffer.length;
        // The slow path runs only when the data doesn't fit in the rest of the current buffer.
        if (count + length > currentBufferSize) {
            while (true) {
                // A new buffer is added only when the current one is completely full. toByteArray
                // and filledSize rely on every listed block being full.
                if (count == currentBufferSize) {
                    // The request is the remaining length, so the new buffer takes the whole rest.
                    // Example: buffer 8192, count 8000, length 20000 copies 192 bytes, then adds a
                    // buffer of max(16384, 19808) = 19808.
                    addBuffer(length);
                    currentBufferSize = buffer.length;
                }
                int part = currentBufferSize - count;
                if (length < part) {
                    part = length;
                }
                System.arraycopy(b, offset, buffer, count, part);
                offset += part;
                count += part;
                length -= part;
                if (length <= 0) {
                    break;
                }
            }
        } else {
            System.arraycopy(b, offset, buffer, count, length);
            count += length;
        }
    }

    /**
     * Writes the complete contents of this byte array output stream to the specified output stream argument.
     *
     * @param out the output stream to which to write the data.
     * @throws IOException if an I/O error occurs.
     */
    public void writeTo(@Nonnull OutputStream out) throws IOException {
        if (blocks != null) {
            for (byte[] block : blocks) {
                out.write(block, 0, block.length);
            }
        }
        // Only the used part of the current buffer is written.
        out.write(buffer, 0, count);
    }

    /**
     * Move the current buffer to the list and create a new one with the double size, or with the required size if
     * this is larger.
     *
     * @param required the minimum size of the new buffer
     */
    protected void addBuffer(int required) {
        if (blocks == null) {
            blocks = new LinkedList<>();
        }
        // Call this only when the buffer is full. Its whole length is counted in filledSize and
        // copied later.
        blocks.addLast(buffer);

        filledSize += buffer.length;
        // Example: 8192 becomes 16384, unless required is larger.
        int newBufferSize = buffer.length << 1;
        if (newBufferSize < required) {
            newBufferSize = required;
        }
        buffer = new byte[newBufferSize];
        count = 0;
    }

    /**
     * Resets the buffer so that you can use it again without throwing away the already allocated buffer.
     */
    public void reset() {
        // The current buffer, possibly the largest, is kept for reuse. Only the full blocks are
        // dropped.
        count = 0;
        filledSize = 0;
        blocks = null;
    }
}
