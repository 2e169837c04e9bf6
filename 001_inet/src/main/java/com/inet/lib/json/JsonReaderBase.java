package com.inet.lib.json;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class for JSON readers that store values of unknown fields and build objects from read values.
 */
abstract class JsonReaderBase
{

    /**
     * Values of fields not found in the target object. May be null; then unknown fields cause an exception.
     */
    @Nullable
    private final Map<Object,Map<String,Object>> pendingValues;

    /**
     * Resolves the generic types of fields.
     */
    @Nonnull
    final JsonTypeResolver typeResolver;

    @Nonnull
    private final Function<Object,Object> valueMapper;

    JsonReaderBase( @Nullable Map<Object,Map<String,Object>> pendingValues, @Nonnull JsonTypeResolver typeResolver, @Nonnull Function<Object,Object> valueMapper )
    {
        this.pendingValues = pendingValues;
        this.typeResolver = typeResolver;
        this.valueMapper = valueMapper;
    }

    @SuppressWarnings( "unchecked" )
    <T> @Nonnull T applyTransform( @Nonnull T value )
    {
        return (T)valueMapper.apply( value );
    }

    /**
     * Read a value and store it to the list of pending values of the object.
     * 
     * @param obj the object the field belongs to
     * @param fieldName the name of the field
     * @throws JsonException if no pending values are kept
     * @throws IOException if reading fails
     */
    void readField( @Nonnull Object obj, @Nonnull String fieldName ) throws JsonException, IOException
    {
        storeField( obj, fieldName, null, true );
    }

    void storeField( @Nonnull Object obj, @Nonnull String fieldName, @Nullable Object value, boolean fromReader ) throws JsonException, IOException
    {
        Map<Object,Map<String,Object>> pv = pendingValues;
        // Without a pending map, unknown fields are an error instead of being kept.
        if( pv == null )
        {
            throw new JsonException( "Field '" + fieldName + "' not found in " + obj.getClass().getName() + "." );
        }
        Map<String,Object> fieldMap = pv.get( obj );
        if( fieldMap == null )
        {
            // One map per target object, created on its first unknown field.
            fieldMap = new HashMap<String,Object>();
            pv.put( obj, fieldMap );
        }
        Object fieldValue;
        if( fromReader )
        {
            fieldValue = readValue();
        }
        else
        {
            fieldValue = value;
        }
        // A repeated field name overwrites the earlier value.
        fieldMap.put( fieldName, fieldValue );
    }

    abstract Object readValue() throws JsonException, IOException;

    /**
     * Helper class to creates an object and all its fields.
     */
    class ObjectBuilder
    {

        /**
         * The wrapper of the object. If a {@link JsonSubTypeResolver} is found the subtype is used by
         * {@link #build()}.
         */
        private ClassWrapper targetWrapper;

        /**
         * The raw values of this object.
         */
        HashMap<String,Object> rawValues;

        /**
         * The encoded values of this object.
         */
        HashMap<String,Object> encodedValues;

        ObjectBuilder( @Nonnull ClassWrapper wrapper )
        {
            rawValues = new HashMap<String,Object>();
            encodedValues = new HashMap<String,Object>();
            targetWrapper = wrapper;
        }

        /**
         * Creates an object and inject the values provided in this library. If a sub-type is found it should be used
         * instead of the initial found type.
         * 
         * @return the new object
         * @throws IOException if reading an encoded value fails
         */
        @Nonnull
        Object build() throws IOException
        {
            // The subtype must be resolved before instantiation, since it decides the class
            // created. With no subtype, Void yields a null object.
            targetWrapper = ClassWrapper.getWrapper( targetWrapper.resolveSubType( rawValues, encodedValues ), null );

            Object obj = targetWrapper.newInstance();

            // Raw values go first, so an encoded value with the same key is assigned last and
            // wins.
            assignFields( obj, rawValues.entrySet(), false );

            // now the encoded values
            assignFields( obj, encodedValues.entrySet(), true );

            return obj;
        }

        private void assignFields( @Nonnull Object obj, @Nonnull Set<Map.Entry<String,Object>> fields, boolean encoded ) throws IOException
        {
            for( Map.Entry<String,Object> e : fields )
            {
                String key = e.getKey();
                Field f = targetWrapper.findField( key );
                Object value = e.getValue();
                if( f != null )
                {
                    Type t = typeResolver.getGenericType( obj, f );
                    // encoded values are parsed again with a new parser
                    if( encoded && JsonReaderBase.this.getClass() == JsonParser.class )
                    {
                        JsonParser jsonParser = new JsonParser( new FastStringReader( (String)value ), (Map)pendingValues, typeResolver );
                        value = jsonParser.readValue( t, null );
                    }
                    try
                    {
                        f.set( obj, value );
                    }
                    catch( IllegalAccessException e1 )
                    {
                        e1.printStackTrace( Json.getErrorStream() );
                    }
                }
                else
                {
                    // unknown field: store it as a raw value
                    JsonReaderBase.this.storeField( obj, key, value, false );
                }
            }
        }
    }
}
