package com.inet.lib.json;

import com.inet.lib.io.UTF8StreamWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Writer that creates its delegate writer lazily on the first use. The kind of delegate depends on
 * {@link EncodedReader#isOldDecoding()}.
 */
public class LazyEncodedWriter extends Writer
{
    private Writer delegate;

    private OutputStream out;

    /**
     * the {@link EncodedReader} used for the encoded part of the data
     */
    private EncodedReader encodedReader;

    /**
     * Create a new writer for the given stream.
     * 
     * @param encodedStream the reader to use for encoded data
     * @param out the output stream to write to
     */
    public LazyEncodedWriter( EncodedReader encodedStream, OutputStream out )
    {
        this.encodedReader = encodedStream;
        this.out = out;
    }

    private Writer getDelegate()
    {
        if( delegate == null )
        {
            // The choice is made on the first call, not at construction, and then stays fixed for
            // the writer's life.
            delegate = encodedReader.isOldDecoding() ? new UTF8StreamWriter( out ) : new EncodedWriter( out );
        }
        return delegate;
    }

    @Override
    public void write( int c ) throws IOException
    {
        getDelegate().write( c );
    }

    @Override
    public void write( char[] cbuf ) throws IOException
    {
        getDelegate().write( cbuf );
    }

    @Override
    public void write( char[] cbuf, int off, int len ) throws IOException
    {
        getDelegate().write( cbuf, off, len );
    }

    @Override
    public void write( String str ) throws IOException
    {
        getDelegate().write( str );
    }

    @Override
    public void write( String str, int off, int len ) throws IOException
    {
        getDelegate().write( str, off, len );
    }

    @Override
    public Writer append( CharSequence csq ) throws IOException
    {
        return getDelegate().append( csq );
    }

    @Override
    public Writer append( CharSequence csq, int start, int end ) throws IOException
    {
        return getDelegate().append( csq, start, end );
    }

    @Override
    public Writer append( char c ) throws IOException
    {
        return getDelegate().append( c );
    }

    @Override
    public void flush() throws IOException
    {
        getDelegate().flush();
    }

    @Override
    public void close() throws IOException
    {
        // Closing an unused writer still creates the delegate first, so the stream is closed
        // through it.
        getDelegate().close();
    }
}
