/*
 * Pairs an ObjectOutputStream with an ObjectInputStream whose class lookup falls back to
 * LoaderUtils. Values written by one can then be read back by the other even when their classes
 * aren't visible to the default loader. The swap file writes and reads cache values with this
 * pair.
 */
package com.inet.classloader;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;

/**
 * Object streams for the caches. Classes are resolved with {@link LoaderUtils#classForName(String, Object)}, so
 * objects of classes of the plugins and the lib directories can be read.
 */
public class ObjectStreams
{
    /**
     * Reads objects whose classes may come from any class loader of the server.
     */
    public static class CacheObjectInputStream extends ObjectInputStream
    {
        /**
         * Create a stream.
         * 
         * @param in the stream to read
         * @throws IOException if the header can't be read
         */
        public CacheObjectInputStream( InputStream in ) throws IOException
        {
            super( in );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException
        {
            try
            {
                // The standard lookup goes first; LoaderUtils is asked only when it throws
                // ClassNotFoundException.
                return super.resolveClass( desc );
            }
            catch( ClassNotFoundException e )
            {
                return LoaderUtils.classForName( desc.getName(), null );
            }
        }
    }

    /**
     * Writes the objects for a {@link CacheObjectInputStream}.
     */
    public static class CacheObjectOutputStream extends ObjectOutputStream
    {
        /**
         * Create a stream.
         * 
         * @param out the stream to write to
         * @throws IOException if the header can't be written
         */
        public CacheObjectOutputStream( OutputStream out ) throws IOException
        {
            // Adds nothing to ObjectOutputStream; it only names the writer meant for
            // CacheObjectInputStream.
            super( out );
        }
    }
}
