package com.inet.lib.json;

import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper for reading/writing a BON (Binary Object Notation) data structure.
 */
public class Bon
{
    /**
     * A map that ignores all added entries and always returns null from put.
     */
    public static final @Nonnull Map<Object, Map<String, Object>> NULL_MAP = new HashMap()
    {
        /**
         * field is discarded
         */
        public Map<String, Object> discardEntry( @Nullable Object obj, @Nullable Map<String, Object> map )
        {
            // Always null, so put reports no previous value.
            return null;
        }

        /**
         * nothing to do
         */
        @Override
        public void putAll( Map m )
        {
        }

        // Entries added through put or putAll are dropped instead of stored.
        @Override
        public Object put( @Nullable Object key, @Nullable Object value )
        {
            return discardEntry( key, (Map<String, Object>)value );
        }
    };

    /**
     * Create a BON from an object.
     * 
     * @param data the object that will be serialize.
     * @return A byte[] that is valid BON data.
     * @throws JsonException if this object contains invalid JSON element or any other error occurs
     */
    public byte @Nonnull [] toBinary( @Nonnull Object data )
        throws JsonException
    {
        try
        {
            FastByteArrayOutputStream buffer = new FastByteArrayOutputStream();
            toBinary( data, buffer );
            return buffer.toByteArray();
        }
        catch( Exception e )
        {
            // Every failure, I/O included, surfaces here as JsonException, unlike the stream
            // overload, which rethrows IOException.
            throw JsonException.create( e );
        }
    }

    /**
     * Create a BON from an object and write it to a OutputStream.
     * 
     * @param data the object that will be serialize.
     * @param outputStream the stream where the resulted data will be written to.
     * @throws IOException if an IOException appear.
     * @throws JsonException if this object contains invalid JSON element
     */
    public void toBinary( @Nonnull Object data, @Nonnull OutputStream outputStream )
                    throws IOException,
                    JsonException
    {
        try
        {
            // A new BonWriter per call; Bon itself has no fields, so one instance can be reused.
            new BonWriter( outputStream ).writeObject( data );
        }
        catch( IOException e )
        {
            // IOException passes through unchanged; only other exceptions are wrapped.
            throw e;
        }
        catch( Exception e )
        {
            throw JsonException.create( e );
        }
    }

    /**
     * Fill a object from the binary data array.
     * 
     * @param <T> type of destination object
     * @param binaryData BON structure in a byte array
     * @param clazz the class of the destination object
     * @param generic If the clazz has generic parameter, then this Types can be used to
     *            fill the generic parameter. The order of this Type must be same with the order of the generic
     *            parameter in the clazz definition.
     * @return the filled object
     * @throws JsonException if the byte array is not valid
     */
    public <T> @Nullable T fromBinary( byte @Nonnull [] binaryData, @Nonnull Class<T> clazz, @Nullable Type... generic )
        throws JsonException
    {
        // Wraps clazz and the generic arguments into one parameterized type. No extra-fields map
        // is given, and the resolver falls back to the default.
        return fromBinary( binaryData, new JsonParameterizedType( clazz, generic ), null, null );
    }

    /**
     * Fill a object from the binary data array.
     * 
     * @param <T> type of destination object
     * @param binaryData BON structure in a byte array
     * @param clazz the class of the destination object
     * @return the filled object
     * @throws JsonException if the byte array is not valid
     */
    @SuppressWarnings( "unused" )
    public <T> @Nullable T fromBinary( byte @Nonnull [] binaryData, @Nonnull Class<T> clazz )
        throws JsonException
    {
        // With two null arguments Java prefers the non-varargs four-argument Type overload over
        // the generic one, so extraFieldsData arrives as null.
        return fromBinary( binaryData, clazz, null, null );
    }

    /**
     * Fill a object from the binary data array.
     * 
     * @param <T> type of destination object
     * @param binaryData BON structure in a byte array
     * @param type the {@link Type} of the destination object
     * @return the filled object
     * @throws JsonException if the byte array is not valid
     */
    @SuppressWarnings( "unused" )
    public <T> @Nullable T fromBinary( byte @Nonnull [] binaryData, @Nonnull Type type )
        throws JsonException
    {
        // No extra-fields map is passed, and the null resolver becomes JsonTypeResolver.DEFAULT
        // further down.
        return fromBinary( binaryData, type, null, null );
    }

    /**
     * Fill a object from the binary data array.
     * 
     * @param <T> type of destination object
     * @param binaryData BON structure in a byte array
     * @param type the {@link Type} of the destination object
     * @param extraFieldsData optional map with additional fields for an object. The map can has entries for each
     *            object that was serialized
     * @param jsonTypeResolver the {@link JsonTypeResolver} used to create the class
     * @return the new object
     * @throws JsonException if the json data is wrong
     */
    public <T> @Nullable T fromBinary( byte @Nonnull [] binaryData, @Nonnull Type type,
                                       @Nonnull Map<Object, Map<String, Object>> extraFieldsData,
                                       @Nullable JsonTypeResolver jsonTypeResolver )
                    throws JsonException
    {
        try
        {
            // The array is read through a stream, so I/O errors from the stream overload are also
            // wrapped into JsonException here.
            return fromBinary( new FastByteArrayInputStream( binaryData ), type, extraFieldsData, jsonTypeResolver );
        }
        catch( Exception e )
        {
            throw JsonException.create( e );
        }
    }

    /**
     * Fill a object from a stream.
     * 
     * @param <T> type of destination object
     * @param binaryStream BON data in a binary stream
     * @param clazz the class of the destination object
     * @return the filled object
     * @throws IOException if an I/O error occurs
     * @throws JsonException if the input stream data does not contain a valid BON
     */
    public <T> @Nullable T fromBinary( @Nonnull InputStream binaryStream, @Nonnull Class<T> clazz )
                    throws IOException,
                    JsonException
    {
        // Same overload choice as the byte-array variant: the four-argument Type method, not the
        // varargs one.
        return fromBinary( binaryStream, clazz, null, null );
    }

    /**
     * Fill a object from a stream.
     * 
     * @param <T> type of destination object
     * @param binaryStream BON data in a binary stream
     * @param clazz the class of the destination object
     * @param generic If the clazz has generic parameter, then this Types can be used to fill the
     *            generic parameter. The order of this Type must be same with the order of the generic
     *            parameter in the clazz definition.
     * @return the filled object
     * @throws IOException if an I/O error occurs
     * @throws JsonException if the input stream data does not contain a valid BON
     */
    public <T> @Nullable T fromBinary( @Nonnull InputStream binaryStream, @Nonnull Class<T> clazz,
                                       @Nullable Type... generic )
                    throws IOException,
                    JsonException
    {
        return fromBinary( binaryStream, new JsonParameterizedType( clazz, generic ), null, null );
    }

    /**
     * Fill a object from a stream.
     * 
     * @param <T> type of destination object
     * @param inputStream BON data in a binary stream
     * @param type the {@link Type} of the destination object
     * @param extraFieldsData optional map with additional fields for an object. The map can has entries for each
     *            object that was serialized
     * @param jsonTypeResolver the {@link JsonTypeResolver} used to create the class
     * @return the new object
     * @throws IOException if an I/O error occurs
     * @throws JsonException if the input stream data does not contain a valid BON
     */
    public <T> @Nullable T fromBinary( @Nonnull InputStream inputStream, @Nonnull Type type,
                                       @Nonnull Map<Object, Map<String, Object>> extraFieldsData,
                                       @Nullable JsonTypeResolver jsonTypeResolver )
                    throws IOException,
                    JsonException
    {
        try
        {
            if( jsonTypeResolver == null )
            {
                // A null resolver is replaced by the default, so every overload can pass null.
                jsonTypeResolver = JsonTypeResolver.DEFAULT;
            }
            // Unchecked cast. A result of another type fails only where the caller uses it as T.
            return (T)new BonReader( inputStream, extraFieldsData, jsonTypeResolver ).readTyped( type, null );
        }
        catch( IOException e )
        {
            // Rethrown unchanged so callers can tell I/O failures from bad data.
            throw e;
        }
        catch( Exception e )
        {
            // Any other error, including runtime exceptions from the reader, becomes
            // JsonException.
            throw JsonException.create( e );
        }
    }
}
