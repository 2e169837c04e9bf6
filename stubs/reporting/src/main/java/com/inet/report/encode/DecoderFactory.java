/*
 * Stand-in for the decoder registry of the reporting host (plugin "reporting"), which is not part of this tree.
 */
package com.inet.report.encode;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Registers a decoder class for embedded data of a type, found by the magic of the data.
 */
public class DecoderFactory
{
    /**
     * The kind of data that a decoder reads.
     */
    public enum DataType
    {
        /** A document with pages, e.g. PDF. */
        DOCUMENT
    }

    /**
     * The bytes that data of the decoder's type starts with.
     */
    public static class MagicCondition
    {
        @Nonnull
        private final byte[] magic;

        /**
         * Creates a condition.
         *
         * @param magic the first bytes of the data, URL-encoded (e.g. "%25PDF" for "%PDF")
         */
        public MagicCondition( @Nonnull String magic )
        {
            this.magic = URLDecoder.decode( magic, StandardCharsets.ISO_8859_1 ).getBytes( StandardCharsets.ISO_8859_1 );
        }

        /**
         * Checks whether the data starts with the magic.
         *
         * @param data the data
         * @return true if it starts with the magic
         */
        public boolean matches( @Nonnull byte[] data )
        {
            if( data.length < magic.length )
            {
                return false;
            }
            for( int i = 0; i < magic.length; i++ )
            {
                if( data[i] != magic[i] )
                {
                    return false;
                }
            }
            return true;
        }
    }

    @Nonnull
    private final Class<?>         decoderClass;

    @Nonnull
    private final DataType         dataType;

    @Nonnull
    private final MagicCondition[] conditions;

    /**
     * Creates the factory of a decoder.
     *
     * @param decoderClass the class of the decoder, with a constructor without parameters
     * @param dataType the kind of data
     * @param extension the file extension of the data, e.g. "pdf"; the stand-in finds decoders by the magic only
     * @param conditions the magics of the data, one of them must match
     */
    public DecoderFactory( @Nonnull Class<?> decoderClass, @Nonnull DataType dataType, @Nonnull String extension, @Nonnull MagicCondition[] conditions )
    {
        this.decoderClass = decoderClass;
        this.dataType = dataType;
        this.conditions = conditions;
    }

    /**
     * Checks whether the decoder reads the data: one of the magic conditions matches.
     *
     * @param data the data, at least its first bytes
     * @return true if the decoder reads it
     */
    public boolean matches( @Nonnull byte[] data )
    {
        for( MagicCondition condition : conditions )
        {
            if( condition.matches( data ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the kind of data that the decoder reads.
     *
     * @return the data type
     */
    @Nonnull
    public DataType getDataType()
    {
        return dataType;
    }

    /**
     * Creates a new decoder.
     *
     * @return the decoder, an instance of the registered class
     * @throws ReflectiveOperationException if the class can not be instantiated
     */
    @Nonnull
    public Object createDecoder() throws ReflectiveOperationException
    {
        return decoderClass.getDeclaredConstructor().newInstance();
    }
}
