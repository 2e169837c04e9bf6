/*
 * Collects bytes in one array that grows by copying, with a count marking how many bytes are valid
 * and where the next write goes. Every append method calls ensureCapacity before storing and then
 * advances count. Multi-byte numbers are stored most significant byte first, and strings and ints
 * are stored one byte per character. replaceBytes overwrites bytes already in the array without
 * changing count. getBuffer hands out the internal array itself, so readers must stop at size().
 */
package com.inet.shared.utils;

import java.util.Arrays;

/**
 * A growable byte buffer to build binary data like PDF or font structures. Numbers are written in big endian byte
 * order.
 */
public class MemoryStream {

    /**
     * Starts at 256 bytes; growth assigns a new array, so an array obtained from getBuffer before
     * a later write may no longer be the live buffer.
     */
    private byte[] buf = new byte[256];

    /**
     * Number of valid bytes and also the index of the next byte to write.
     */
    private int count;

    /**
     * Make sure that the buffer can hold more bytes.
     *
     * @param additional the number of bytes to add
     */
    private void ensureCapacity( int additional ) {
        if( count + additional > buf.length ) {
            // Grows to twice the current length or to exactly the needed size, whichever is
            // larger: with a 256-byte array, count 250 and 1000 more bytes, the new length is
            // max(512, 1250) = 1250.
            buf = Arrays.copyOf( buf, Math.max( buf.length * 2, count + additional ) );
        }
    }

    /**
     * Write the low byte of a value.
     *
     * @param b the value
     */
    public void write( int b ) {
        ensureCapacity( 1 );
        // The cast keeps only the low 8 bits, so 0x1FF is stored as 0xFF.
        buf[count++] = (byte)b;
    }

    /**
     * Write a byte.
     *
     * @param b the byte
     */
    public void writeByte( byte b ) {
        // The byte is widened to int and truncated back in write(int), so the stored value is
        // unchanged.
        write( b );
    }

    /**
     * Write all bytes of an array.
     *
     * @param b the bytes
     */
    public void write( byte[] b ) {
        write( b, 0, b.length );
    }

    /**
     * Write a part of an array.
     *
     * @param b the bytes
     * @param off the offset of the first byte
     * @param len the number of bytes
     */
    public void write( byte[] b, int off, int len ) {
        ensureCapacity( len );
        // An invalid off or len makes arraycopy throw before count is advanced, so the valid
        // length stays as it was.
        System.arraycopy( b, off, buf, count, len );
        count += len;
    }

    /**
     * Write the low two bytes of a value.
     *
     * @param value the value
     */
    public void writeShort( int value ) {
        writeInt( value, 2 );
    }

    /**
     * Write the low bytes of a value.
     *
     * @param value the value
     * @param byteCount the number of bytes, 1 to 4
     */
    public void writeInt( int value, int byteCount ) {
        ensureCapacity( byteCount );
        for( int i = byteCount - 1; i >= 0; i-- ) {
            // Shifts from the highest requested byte down: value 0x12345678 with byteCount 2
            // shifts by 8 and then 0, writing 0x56 then 0x78.
            buf[count++] = (byte)( value >> ( 8 * i ) );
        }
    }

    /**
     * Write a value as decimal digits.
     *
     * @param value the value
     */
    public void writeIntAsString( int value ) {
        writeASCII( Integer.toString( value ) );
    }

    /**
     * Write the low byte of every character of a string.
     *
     * @param str the string
     */
    public void writeASCII( String str ) {
        int length = str.length();
        ensureCapacity( length );
        for( int i = 0; i < length; i++ ) {
            // A character above 0xFF loses its high byte, so only characters up to 0xFF
            // round-trip.
            buf[count++] = (byte)str.charAt( i );
        }
    }

    /**
     * Replace written bytes.
     *
     * @param src the new bytes
     * @param srcOffset the offset of the first new byte
     * @param position the position of the first byte to replace
     * @param length the number of bytes
     */
    public void replaceBytes( byte[] src, int srcOffset, int position, int length ) {
        // Neither checks the range against count nor grows the array; arraycopy throws only if the
        // range passes the array's length, and count is left unchanged.
        System.arraycopy( src, srcOffset, buf, position, length );
    }

    /**
     * Append the content of this stream to another stream.
     *
     * @param out the other stream
     */
    public void writeTo( MemoryStream out ) {
        out.write( buf, 0, count );
    }

    /**
     * The number of written bytes.
     *
     * @return the size
     */
    public int size() {
        return count;
    }

    /**
     * Set the number of written bytes, for example 0 to reuse the stream.
     *
     * @param length the new size, not larger than the current size
     */
    public void setLength( int length ) {
        // Only count changes; old bytes stay in the array and are overwritten by later writes.
        count = length;
    }

    /**
     * The buffer of this stream. Only the first {@link #size()} bytes are written.
     *
     * @return the buffer
     */
    public byte[] getBuffer() {
        return buf;
    }
}
