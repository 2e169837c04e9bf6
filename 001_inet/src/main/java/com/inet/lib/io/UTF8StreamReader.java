/*
 * Decodes a byte stream as UTF-8 into Java chars, optionally dropping a leading byte order mark.
 * read() strips the mark once and then delegates to readChar, which consumes one to four bytes per
 * code point. For code points above the BMP, readChar returns the high surrogate at once and parks
 * the low one in pendingChar for the next call. read(char[],int,int) just loops over read().
 */
package com.inet.lib.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UTFDataFormatException;

import javax.annotation.Nonnull;

/**
 * UTF-8 reader on an InputStream.
 */
public class UTF8StreamReader
    extends Reader
{

    private final InputStream inputStream;

    private boolean scanForBOM;
    /**
     * Holds the low surrogate from a four-byte sequence; 0 means none, which is unambiguous
     * because a stored value always has 0xDC00 set.
     */
    private int pendingChar = 0;

    /**
     * Create a new instance that removes the UTF-8 BOM by default.
     *
     * @param inputStream the InputStream
     */
    public UTF8StreamReader( @Nonnull InputStream inputStream )
    {
        this( inputStream, true );
    }

    /**
     * Create a new instance.
     *
     * @param inputStream the InputStream
     * @param removeBOM if true then the UTF-8 BOM of the stream is removed
     */
    public UTF8StreamReader( @Nonnull InputStream inputStream, boolean removeBOM )
    {
        super();
        this.inputStream = inputStream;
        this.scanForBOM = removeBOM;
    }

    @Override
    public int read( char[] cbuf, int off, int len )
        throws IOException
    {
        int n;
        int offset = off;
        int limit = off + len;
        while( off < limit )
        {
            n = read();
            if( n < 0 )
            {
                // At end of stream, report the chars already copied, or -1 only when this call
                // copied none.
                return off > offset ? off - offset : -1;
            }
            cbuf[off++] = (char)n;
        }
        return off - offset;
    }

    @Override
    public int read()
        throws IOException
    {
        if( scanForBOM )
        {
            scanForBOM = false;
            int c1 = readChar();
            // Only the very first decoded char is checked; a U+FEFF later in the stream is
            // returned as data.
            return c1 == '\uFEFF' ? readChar() : c1;
        }

        return readChar();
    }

    private int readChar()
        throws IOException
    {
        if( pendingChar != 0 )
        {
            int lowSurrogate = pendingChar;
            pendingChar = 0;
            return lowSurrogate;
        }

        int c1 = inputStream.read();
        if( c1 < 0 )
            return -1;

        int char1, char2, char3, char4;
        // The high nibble of the lead byte selects the length: 0-7 ASCII, 12-13 two bytes, 14
        // three, 15 four; 8-11 are continuation bytes and fall to the default.
        switch( c1 >> 4 )
        {
            case 0, 1, 2, 3, 4, 5, 6, 7 -> {
                // 0xxxxxxx
                return c1;
            }
            case 12, 13 -> {
                /* 110x xxxx 10xx xxxx */
                char2 = readContinuationByte();
                return (char)(((c1 & 0x1F) << 6) | (char2 & 0x3F));
            }
            case 14 -> {
                /* 1110 xxxx 10xx xxxx 10xx xxxx */
                char2 = readContinuationByte();
                char3 = readContinuationByte();
                return (char)(((c1 & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0));
            }
            // Lead bytes 0xF8 and above have bit 3 set and are rejected before any continuation
            // byte is read.
            case 15 -> {
                /* 1111 0xxx 10xx xxxx 10xx xxxx 10xx xxxx */
                if( (c1 & 0x08) != 0 )
                    throw new UTFDataFormatException( "malformed input around byte " + c1 );

                char2 = readContinuationByte();
                char3 = readContinuationByte();
                char4 = readContinuationByte();
                int uq = ((c1 & 0x07) << 18) | ((char2 & 0x3F) << 12) | ((char3 & 0x3F) << 6)
                         | ((char4 & 0x3F) << 0);
                // Example: F0 9F 98 80 gives 0x1F600; minus 0x10000 is 0xF600, so the high
                // surrogate is 0xD800|0x3D = 0xD83D and the parked low one is 0xDC00|0x200 =
                // 0xDE00.
                uq -= 0x10000;
                pendingChar = 0xDC00 | (uq & 0x03FF);
                return (char)(0xD800 | (uq >> 10));
            }
            default -> {
                /* 10xx xxxx, 1111 xxxx */
                throw new UTFDataFormatException( "malformed input around byte " + c1 );
            }
        }
    }

    private int readContinuationByte()
                    throws IOException,
                    UTFDataFormatException
    {
        int char2 = inputStream.read();
        // End of stream (-1) also fails this mask test, so a truncated sequence raises
        // UTFDataFormatException.
        if( (char2 & 0xC0) != 0x80 )
            throw new UTFDataFormatException( "malformed input around byte " + char2 );
        return char2;
    }

    @Override
    public void close()
        throws IOException
    {
        inputStream.close();
    }

    @Override
    public boolean ready()
        throws IOException
    {
        return inputStream.available() > 0;
    }

}
