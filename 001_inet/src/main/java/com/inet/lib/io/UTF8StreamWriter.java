/*
 * Encodes chars written to it as UTF-8 bytes on an OutputStream. A high surrogate is held in
 * pendingHighSurrogate until the next char arrives. A following low surrogate combines with it
 * into one four-byte sequence; any other char causes the held surrogate to be written alone first.
 * Each write and append overload funnels through write(int), and flush and close emit any
 * still-held surrogate before passing the call on.
 */
package com.inet.lib.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.annotation.Nonnull;

/**
 * UTF-8 writer on an OutputStream.
 */

public class UTF8StreamWriter
    extends Writer
{
    private final OutputStream outputStream;

    /**
     * 0 when no high surrogate is held; high surrogates are never 0, so the sentinel is
     * unambiguous.
     */
    private int pendingHighSurrogate;

    /**
     * Create a new instance.
     *
     * @param outputStream the OutputStream
     */
    public UTF8StreamWriter( @Nonnull OutputStream outputStream )
    {
        this.outputStream = outputStream;
    }

    private void writeCharUtf8( int c )
        throws IOException
    {
        // The thresholds pick the byte count: below 0x80 one byte, below 0x800 two, below 0x10000
        // three, else four. Example: 0xE9 becomes 0xC3 0xA9.
        if( c < 0x80 )
        {
            // 0bbbbbbb
            outputStream.write( c );
        }
        else if( c < 0x800 )
        {
            // 110bbbbb 10bbbbbb
            outputStream.write( 0xC0 | (c >> 6) );
            outputStream.write( 0x80 | (c & 0x3F) );
        }
        else if( c < 0x10000 )
        {
            // 1110bbbb 10bbbbbb 10bbbbbb
            outputStream.write( 0xE0 | (c >> 12) );
            outputStream.write( 0x80 | ((c >> 6) & 0x3F) );
            outputStream.write( 0x80 | (c & 0x3F) );
        }
        else
        {
            // 11110bbb 10bbbbbb 10bbbbbb 10bbbbbb
            outputStream.write( 0xF0 | ((c >> 18) & 0x07) );
            outputStream.write( 0x80 | ((c >> 12) & 0x3F) );
            outputStream.write( 0x80 | ((c >> 6) & 0x3F) );
            outputStream.write( 0x80 | (c & 0x3F) );
        }
    }

    @Override
    public void write( int c )
        throws IOException
    {
        if( pendingHighSurrogate != 0 )
        {
            if( Character.isLowSurrogate( (char)c ) )
            {
                // Example: 0xD83D then 0xDE00 gives (0x3D<<10)|0x200 = 0xF600, plus 0x10000 =
                // 0x1F600, which is written as four bytes.
                c = ((pendingHighSurrogate & 0x03FF) << 10) | (c & 0x03FF);
                c += 0x10000;
            }
            else
                writeCharUtf8( pendingHighSurrogate );
            // Cleared before writing so that the held surrogate is consumed once, whichever branch
            // ran.
            pendingHighSurrogate = 0;
            writeCharUtf8( c );
        }
        else if( Character.isHighSurrogate( (char)c ) )
            pendingHighSurrogate = c;
        else
            writeCharUtf8( (char)c );
    }

    @Override
    public void write( @Nonnull char[] cbuf, int off, int len )
        throws IOException
    {
        int limit = off + len;
        while( off < limit )
        {
            this.write( (int)cbuf[off++] );
        }
    }

    @Override
    public void write( @Nonnull String str, int off, int len )
        throws IOException
    {
        int limit = off + len;
        while( off < limit )
        {
            this.write( (int)str.charAt( off++ ) );
        }
    }

    @Override
    public @Nonnull Writer append( CharSequence csq )
        throws IOException
    {
        if( csq == null )
        {
            // A null sequence is written as the four characters "null", as Writer.append
            // specifies.
            write( "null" );
        }
        else
        {
            this.append( csq, 0, csq.length() );
        }
        return this;
    }

    @Override
    public @Nonnull Writer append( CharSequence csq, int start, int end )
        throws IOException
    {
        if( csq == null )
        {
            write( "null" );
        }
        else
        {
            while( start < end )
            {
                this.write( (int)csq.charAt( start++ ) );
            }
        }
        return this;
    }

    @Override
    public void flush()
        throws IOException
    {
        // A held high surrogate is written unpaired here, so a low surrogate written after flush
        // is no longer combined with it.
        flushSurrogate();
        outputStream.flush();
    }

    /**
     * Writes a pending high surrogate that has not received its low surrogate yet. If no high
     * surrogate is pending, nothing is done.
     * 
     * @throws IOException on error
     */
    public void flushSurrogate()
        throws IOException
    {
        if( pendingHighSurrogate != 0 )
        {
            writeCharUtf8( pendingHighSurrogate );
            pendingHighSurrogate = 0;
        }
    }

    @Override
    public void close()
        throws IOException
    {
        flushSurrogate();
        outputStream.close();
    }

}
