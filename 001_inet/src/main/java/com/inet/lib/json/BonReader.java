/*
 * Decodes a binary BON stream straight into Java objects, steered by the requested target Type
 * rather than by building an intermediate tree. The constructor checks the four-byte header. Then
 * readValue or readTyped pulls one type token, and readToken hands it to the number, string, byte,
 * array or map/object readers, which recurse through readTyped and readToken for nested values.
 * Two pieces of state last for the whole reader: the string table that lets map keys refer back to
 * earlier keys by index, and the value cache in the constructor's function. Reading is strictly
 * sequential, so every value must be fully consumed before the next token is read.
 */
package com.inet.lib.json;

import com.inet.lib.io.UTF8StreamReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Directly from input stream to object.
 */
class BonReader extends JsonReaderBase {

    /**
     * The source of all bytes. It is read with no lookahead or pushback, so each reader must
     * consume exactly the bytes of its value.
     */
    private final InputStream         stream;

    /**
     * Holds key strings from string-keyed maps, indexed by order of first appearance (0, 1, 2,
     * ...). Later keys sent as integer tokens look up this table. It spans the whole stream, not a
     * single map.
     */
    private final HashMap<Integer, Object> stringTable = new HashMap<>();

    BonReader( @Nonnull InputStream stream, @Nullable Map<Object, Map<String, Object>> context, @Nonnull JsonTypeResolver typeResolver ) throws IOException {
        // The function handed to the base class keeps the first instance of each distinct value
        // and returns it for every later equal value, so equal values share one object. Its map
        // grows for the life of the reader.
        super( context, typeResolver, new Function<Object, Object>() {
            //Reuse equal values read from the stream
            private HashMap<Object, Object> values = new HashMap<>();

            @Override
            public Object apply( Object value ) {
                Object cached = values.get( value );
                if( cached != null ) {
                    return cached;
                }
                values.put( value, value );
                return value;
            }
        } );
        this.stream = stream;
        // Uses the raw stream read here, so an empty stream yields -1 and fails the comparison
        // with the header error rather than the end-of-stream error.
        if( stream.read() != 'B' || stream.read() != 'O' || stream.read() != 'N' ) {
            throw new JsonException( "No valid BON data." );
        }
        // Its value is not checked, so any byte, or even end of stream, is accepted.
        stream.read(); // skip the fourth header byte
    }

    /**
     * Checked single-byte read used by all decoding below. End of stream becomes a JsonException
     * instead of -1, so callers never see a negative value.
     */
    private int read() throws IOException {
        int c = stream.read();
        if( c < 0 ) {
            throw new JsonException( "Unexpected end of stream" );
        }
        return c;
    }

    @Nullable
    Object readTyped( @Nonnull Type genericType, @Nullable Type fieldType ) throws IOException, JsonException {
        int t = read(); // Read type
        return readToken( t, genericType, fieldType );
    }

    @Nullable
    private Object readToken( int t, @Nonnull Type genericType, @Nullable Type fieldType ) throws IOException {
        // Fixed tokens 33 to 46 are handled here and everything else is decoded from its bit
        // pattern below. An end token 43 reaching this point is rejected as unknown.
        switch( t ) {
            case 36: // varint long
                return readNumber( readVarint(), genericType );
            case 37: // inverted varint long
                return readNumber( ~readVarint(), genericType );
            case 39: // double
                return readDoubleAs( genericType );
            case 38: // float
                return readFloatAs( genericType );
            case 33: // null
                return null;
            case 34: // false
                return Boolean.FALSE;
            case 35: // true
                return Boolean.TRUE;
            case 40: // array start
                return readArray( genericType );
            case 41: // map start, string keys only
                return readMapOrObject( genericType, true, fieldType );
            case 42: // object start
                return readMapOrObject( genericType, false, fieldType );
            case 45: { // byte array
                return readBytes();
            }
            case 46: { // array with leading count
                return readCountedArray( genericType, fieldType );
            }
            case 44: { // string with varint length
                int position = readLength();
                return readString( position, genericType );
            }
        }
        // Tokens 0x40 to 0x7F carry a string length of 0 to 63 in their low six bits, e.g. 0x45
        // introduces a five-character string.
        if( (t & 0xC0) == 0x40 ) {
            // string with the length in the token
            int position = (t & 63);
            return readString( position, genericType );
        }
        // Tokens 0x80 to 0x9F encode 0 to 31 directly, e.g. 0x85 is 5.
        if( (t & 0xE0) == 0x80 ) {
            return readNumber( (t & 0x1F), genericType );
        }
        // Tokens 0xA0 to 0xBF encode the bitwise complement, -1 to -32, e.g. 0xA5 gives ~5 = -6.
        if( (t & 0xE0) == 0xA0 ) {
            return readNumber( ~(t & 0x1F), genericType );
        }
        throw new JsonException( "Unknown type token: " + t );
    }

    @Nonnull
    private Object readArray( @Nonnull Type genericType ) throws IOException, JsonException {
        ClassWrapper wrapper = ClassWrapper.getWrapper( genericType, null );
        Class<?> clazz = wrapper.getClazz();
        Type[] genTypes = wrapper.getTypeArguments();
        Collection<Object> array;
        Class<?> arrayType;
        Type arrayValueType;
        if( clazz.isArray() ) {
            array = new ArrayList<>();
            arrayType = clazz.getComponentType();
            arrayValueType = genTypes != null ? genTypes[0] : arrayType;
        } else if( genericType == Object.class ) {
            array = new ArrayList<>();
            arrayType = null;
            arrayValueType = Object.class;
        } else {
            arrayType = null;
            arrayValueType = genTypes != null ? genTypes[0] : Object.class;
            array = (Collection<Object>)ClassWrapper.getWrapper( genericType, null ).newInstance();
        }

        // Falls back to Object so that readToken always gets a non-null element type.
        if( arrayValueType == null ) {
            arrayValueType = Object.class;
        }

        while( true ) {
            int t = read();
            if( t == 43 ) { // end token
                if( arrayType != null ) {
                    // Array.set unwraps boxed values into primitive component types, so an int[]
                    // target ends up as a real int[].
                    Object array2 = Array.newInstance( arrayType, array.size() );
                    int i = 0;
                    for( Object val : array ) {
                        Array.set( array2, i++, val );
                    }
                    return array2;
                }
                return array;
            } else {
                // The container's own type is passed as fieldType for nested containers.
                Object val = readToken( t, arrayValueType, genericType );
                array.add( val );
            }
        }
    }

    @Nonnull
    private Object readCountedArray( @Nonnull Type genericType, @Nullable Type fieldType ) throws IOException, JsonException {
        int count = readLength();
        ClassWrapper wrapper = ClassWrapper.getWrapper( genericType, fieldType );
        Class<?> clazz = wrapper.getClazz();
        if( clazz.isArray() ) {
            // direct primitive arrays
            Class<?> mainType = clazz.getComponentType();
            Object array = Array.newInstance( mainType, count );

            if( mainType.isPrimitive() ) {
                switch( ClassWrapper.getWrapper( mainType, fieldType ).getJsonType() ) {
                    case ClassWrapper.JSON_BOOLEAN:
                        readBooleans( (boolean[])array, count );
                        break;
                    case ClassWrapper.JSON_SHORT:
                        readShorts( (short[])array, count );
                        break;
                    case ClassWrapper.JSON_INTEGER:
                        readInts( (int[])array, count );
                        break;
                    case ClassWrapper.JSON_LONG:
                        readLongs( (long[])array, count );
                        break;
                    case ClassWrapper.JSON_FLOAT:
                        readFloats( (float[])array, count );
                        break;
                    case ClassWrapper.JSON_DOUBLE:
                        readDoubles( (double[])array, count );
                        break;
                    case ClassWrapper.JSON_CHAR:
                        readChars( (char[])array, count );
                        break;
                }
            } else {

                Type[] genTypes = wrapper.getTypeArguments();
                // Prefers the wrapper's first type argument over the raw component class as the
                // element type.
                Type arrayType = genTypes != null ? genTypes[0] : mainType;
                readObjects( (Object[])array, count, arrayType );
            }
            return array;
        }

        Type[] genTypes = wrapper.getTypeArguments();
        Type arrayType = genTypes != null ? genTypes[0] : Object.class;
        // Pre-sized from count. For a count of 0 the loop is skipped and an empty collection is
        // returned.
        Collection<Object> array = (Collection<Object>)ClassWrapper.getWrapper( genericType, fieldType ).newInstanceWithCapacity( count );
        for( int i = 0; i < count; i++ ) {
            // The resolver may refine the element type for each element, given the collection
            // built so far.
            Object val = readTyped( typeResolver.getCollectionValueType( array, arrayType ), null );
            array.add( val );
        }
        return array;
    }

    private void readBooleans( @Nonnull boolean[] array, int count ) throws IOException {
        for( int i = 0; i < count; i++ ) {
            // Any non-zero integral is true. integralFromToken maps the true token to -1 and the
            // false token to 0, so boolean tokens work too.
            array[i] = readIntegral() != 0;
        }
    }

    private void readShorts( @Nonnull short[] array, int count ) throws IOException {
        for( int i = 0; i < count; i++ ) {
            // The narrowing cast keeps only the low 16 bits, so 70000 becomes 4464.
            array[i] = (short)readIntegral();
        }
    }

    private void readInts( @Nonnull int[] array, int count ) throws IOException {
        for( int i = 0; i < count; i++ ) {
            array[i] = (int)readIntegral();
        }
    }

    private void readLongs( @Nonnull long[] array, int count ) throws IOException {
        for( int i = 0; i < count; i++ ) {
            array[i] = readIntegral();
        }
    }

    private void readFloats( @Nonnull float[] array, int count ) throws IOException {
        for( int i = 0; i < count; i++ ) {
            // An element may be a four-byte float token 38 or any integral token, which is
            // widened. A double token 39 goes to integralFromToken and throws.
            int t = read();
            array[i] = t == 38 ? readFloat() : (float)integralFromToken( t );
        }
    }

    private void readDoubles( @Nonnull double[] array, int count ) throws IOException {
        for( int i = 0; i < count; i++ ) {
            // An element may be a double token 39 or any integral token. A float token 38 goes to
            // integralFromToken and throws.
            int t = read();
            array[i] = t == 39 ? readDouble() : (double)integralFromToken( t );
        }
    }

    private void readChars( @Nonnull char[] array, int count ) throws IOException {
        for( int i = 0; i < count; i++ ) {
            // Chars arrive as their numeric UTF-16 code, e.g. 65 gives 'A'.
            array[i] = (char)readIntegral();
        }
    }

    private void readObjects( @Nonnull Object[] array, int count, Type mainType ) throws IOException {
        for( int i = 0; i < count; i++ ) {
            // The resolver receives the array and the index, so element types can vary by
            // position.
            array[i] = readTyped( typeResolver.getArrayValueType( array, i, mainType ), null );
        }
    }

    private long readIntegral() throws IOException {
        int t = read();
        return integralFromToken( t );
    }

    /**
     * Integral decoding shared by the primitive arrays. It uses the same encodings as readToken's
     * number cases, plus the boolean tokens mapped to 0 and -1. Strings, null and containers
     * throw.
     */
    private long integralFromToken( int t ) throws IOException {
        switch( t ) {
            case 36:
                return readVarint();
            case 37:
                return ~readVarint();
            case 34:
                return 0;
            case 35:
                return -1;
        }
        if( (t & 0xE0) == 0x80 ) {
            return t & 0x1F;
        }
        if( (t & 0xE0) == 0xA0 ) {
            return ~(t & 0x1F);
        }
        throw new JsonException( "Unknown type token: " + t );
    }

    @Nullable
    Object readMapOrObject( @Nonnull Type genericType, boolean onlyStringKeys, @Nullable Type fieldType ) throws IOException, JsonException {
        ClassWrapper wrapper = ClassWrapper.getWrapper( genericType, fieldType );
        int objectKind = wrapper.getObjectKind();
        Object result;
        Type keyType;
        Type valueType;
        Type[] args;
        switch( objectKind ) {
            case 1: { // map
                result = wrapper.newInstance();
                args = wrapper.getTypeArguments();
                if( args != null ) {
                    keyType = args[0];
                    valueType = args[1];
                } else {
                    keyType = valueType = Object.class;
                }
                break;
            }
            case 2: // builder
                result = new ObjectBuilder( wrapper );
                keyType = String.class;
                valueType = null;
                break;
            case 3: { // record
                result = new HashMap<>();
                keyType = String.class;
                valueType = null;
                break;
            }
            default: {
                if( genericType == Object.class ) {
                    objectKind = 1;
                    wrapper = ClassWrapper.getWrapper( Map.class, fieldType );
                    result = wrapper.newInstance();
                    args = wrapper.getTypeArguments();
                    if( args != null ) {
                        keyType = args[0];
                        valueType = args[1];
                    } else {
                        keyType = valueType = Object.class;
                    }
                } else {
                    result = wrapper.newInstance();
                    keyType = String.class;
                    valueType = null;
                }
                break;
            }
        }

        while( true ) {
            int t = read();
            // Builders and records can only be created once every value is known, so they are
            // constructed here at the end token.
            if( t == 43 ) { // end token
                if( objectKind == 2 ) {
                    return ((ObjectBuilder)result).build();
                }
                if( objectKind == 3 ) {
                    return wrapper.newRecordInstance( (Map<String, Object>)result );
                }
                return result;
            }
            Object key;
            if( onlyStringKeys ) {
                key = readStringOrRef( t );
            } else {
                key = readToken( t, keyType, null );
            }

            switch( objectKind ) {
                case 1: {
                    // The resolved type is stored back into valueType, so the next entry's lookup
                    // starts from the type chosen for the previous key rather than the declared
                    // one.
                    valueType = typeResolver.getMapValueType( key, valueType );
                    Object value = readTyped( valueType, null );
                    ((Map<Object, Object>)result).put( key, value );
                    break;
                }
                case 2: {
                    // Unknown names are still read, as generic values into encodedValues, which
                    // keeps the stream aligned. Known fields are read with their declared generic
                    // type into rawValues.
                    Field field = wrapper.findField( String.valueOf( key ) );
                    if( field == null ) {
                        ((ObjectBuilder)result).encodedValues.put( String.valueOf( key ), readTyped( Object.class, null ) );
                        break;
                    }
                    Object value = readTyped( field.getGenericType(), null );
                    ((ObjectBuilder)result).rawValues.put( String.valueOf( key ), value );
                    break;
                }
                case 3: {
                    Field field = wrapper.findField( String.valueOf( key ) );
                    if( field == null ) {
                        // Names with no matching record component go to the inherited readField
                        // along with the collecting map.
                        readField( result, String.valueOf( key ) );
                        break;
                    }
                    // The owner is null because no record instance exists yet while its values are
                    // being collected.
                    Type type = typeResolver.getGenericType( null, field );
                    Object value = readTyped( type, genericType );
                    ((Map<String, Object>)result).put( String.valueOf( key ), value );
                    break;
                }
                default: {
                    Field field = wrapper.findField( String.valueOf( key ) );
                    if( field == null ) {
                        readField( result, String.valueOf( key ) );
                        break;
                    }
                    // Here the resolver also sees the partly filled instance.
                    Type type = typeResolver.getGenericType( result, field );
                    Object value = readTyped( type, genericType );
                    try {
                        // An access failure is printed to Json's error stream and the value is
                        // dropped. Reading continues with the next key.
                        field.set( result, value );
                    } catch( IllegalAccessException e ) {
                        e.printStackTrace( Json.getErrorStream() );
                    }
                }
            }

        }
    }

    @Override
    @Nullable
    Object readValue() throws JsonException, IOException {
        // Reads one complete value with no type hint by passing Object as the target.
        return readTyped( Object.class, null );
    }

    /**
     * Key tokens 36 and 0x80 to 0x9F are non-negative integers, read as back-references into
     * stringTable, and an index not in the table yields null. Any other token is decoded as a
     * string and appended at the next index, e.g. the third new key gets index 2. Negative integer
     * tokens (37 and 0xA0 upward) are not references and take the string path.
     */
    private Object readStringOrRef( int t ) throws IOException {
        switch( t ) {
            case 36: //long reference
            case 128:
            case 129:
            case 130:
            case 131:
            case 132:
            case 133:
            case 134:
            case 135:
            case 136:
            case 137:
            case 138:
            case 139:
            case 140:
            case 141:
            case 142:
            case 143:
            case 144:
            case 145:
            case 146:
            case 147:
            case 148:
            case 149:
            case 150:
            case 151:
            case 152:
            case 153:
            case 154:
            case 155:
            case 156:
            case 157:
            case 158:
            case 159: {
                Object id = readToken( t, Integer.class, null );
                return stringTable.get( id );
            }
            default:
                Object string = readToken( t, String.class, null );
                stringTable.put( stringTable.size(), string );
                return string;
        }
    }

    /**
     * length counts decoded chars, not bytes. A new UTF8StreamReader decodes them from the shared
     * stream. Only an unconverted String goes through the transform, so equal strings share one
     * instance; values converted to the target type are returned as they are.
     */
    private Object readString( int length, Type valueClass ) throws IOException {
        UTF8StreamReader r = new UTF8StreamReader( stream, false );
        char[] block = new char[length];
        r.read( block );
        String text = new String( block );
        Object value = ClassWrapper.getWrapper( valueClass, null ).convertValue( text, true );
        return value == text ? applyTransform( value ) : value;
    }

    private Object readBytes() throws IOException, JsonException {
        // The declared size can be large, so the buffer is capped at 8192 bytes and the output
        // grows only as bytes actually arrive. A size of 0 returns an empty array, and a short
        // stream throws.
        int size = readLength();
        byte[] buffer = new byte[Math.min( size, 8192 )];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream( buffer.length );
        int read = 0;
        while( size - read > 0 ) {
            int len = stream.read( buffer, 0, Math.min( buffer.length, size - read ) );
            if( len < 0 ) {
                throw new JsonException( "Unexpected end of stream" );
            }
            bytes.write( buffer, 0, len );
            read += len;
        }
        return bytes.toByteArray();
    }

    private int readLength() throws IOException {
        long length = readVarint();
        // A varint with many groups can shift into the sign bit and turn negative, and a length
        // must fit an int for array allocation.
        if( length < 0 || length > Integer.MAX_VALUE ) {
            throw new JsonException( "Invalid length: " + length );
        }
        return (int)length;
    }

    private Object readNumber( long number, @Nonnull Type valueClass ) {
        // Converts the decoded long to the target's JSON type with Java's narrowing casts. A
        // target without a number mapping throws.
        int type = ClassWrapper.getWrapper( valueClass, null ).getJsonType();
        switch( type ) {
            case ClassWrapper.JSON_BYTE:
                return applyTransform( (byte)number );
            case ClassWrapper.JSON_FLOAT:
                return applyTransform( (float)number );
            case ClassWrapper.JSON_INTEGER:
                return applyTransform( (int)number );
            case ClassWrapper.JSON_NON_QUOTE: // Number
            case ClassWrapper.JSON_OBJECT: { // generic number
                // Untyped numbers become Integer when the value survives the round trip through
                // int, and Long otherwise. For example, 3000000000 casts to -1294967296, which
                // differs, so a Long is returned.
                int i = (int)number;
                if( i == number ) { // test if can be cast to Integer
                    return applyTransform( i );
                }
                return applyTransform( number );
            }
            case ClassWrapper.JSON_LONG:
                return applyTransform( number );
            case ClassWrapper.JSON_DOUBLE:
                return applyTransform( (double)number );
            case ClassWrapper.JSON_BOOLEAN:
                return applyTransform( number != 0 );
            case ClassWrapper.JSON_SHORT:
                return applyTransform( (short)number );
            case ClassWrapper.JSON_DATE:
                // The number is taken as milliseconds since the epoch.
                return applyTransform( new Date( number ) );
            case ClassWrapper.JSON_CHAR:
                return applyTransform( (char)number );
        }
        throw new JsonException( "Unknown number type: " + type );
    }

    /**
     * Reads big-endian groups of seven bits. A clear high bit means more bytes follow, and a set
     * high bit marks the last byte. E.g. 0x01 0x85 gives (1 << 7) + 5 = 133. More than nine groups
     * shift bits out of the long.
     */
    private long readVarint() throws IOException {
        long result = 0;
        int t;
        do {
            t = read();
            result = (result << 7) + (t & 0x7f);
        } while( (t & 0x80) == 0 );
        return result;
    }

    private float readFloat() throws IOException {
        // Four bytes, most significant first, taken as IEEE 754 bits.
        return Float.intBitsToFloat( (read() << 24) | (read() << 16) | (read() << 8) | (read() << 0) );
    }

    private Object readFloatAs( Type valueClass ) throws IOException {
        // Untyped targets keep the value as a Float. There is no Date case, so a Date target
        // throws.
        float number = readFloat();
        int type = ClassWrapper.getWrapper( valueClass, null ).getJsonType();
        switch( type ) {
            case ClassWrapper.JSON_NON_QUOTE: // Number
            case ClassWrapper.JSON_OBJECT: // generic number
                return applyTransform( number );
            case ClassWrapper.JSON_BYTE:
                return applyTransform( (byte)number );
            case ClassWrapper.JSON_FLOAT:
                return applyTransform( number );
            case ClassWrapper.JSON_INTEGER:
                return applyTransform( (int)number );
            case ClassWrapper.JSON_LONG:
                return applyTransform( (long)number );
            case ClassWrapper.JSON_DOUBLE:
                return applyTransform( (double)number );
            case ClassWrapper.JSON_BOOLEAN:
                return applyTransform( number != 0 );
            case ClassWrapper.JSON_SHORT:
                return applyTransform( (short)number );
            case ClassWrapper.JSON_CHAR:
                return applyTransform( (char)number );
        }
        throw new JsonException( "Unknown number type: " + type );
    }

    private double readDouble() throws IOException {
        // Eight bytes, most significant first, with the first four forming the high 32 bits. The
        // casts to long keep each half's top byte from sign-extending through the int shift before
        // the halves are combined.
        return Double.longBitsToDouble( (((long)read() << 24) | (read() << 16) | (read() << 8) | (read() << 0)) << 32 | (((long)read() << 24) | (read() << 16) | (read() << 8) | (read() << 0)) );
    }

    private Object readDoubleAs( Type valueClass ) throws IOException {
        // Same mapping as readFloatAs, except that untyped targets keep the value as a Double.
        double number = readDouble();
        int type = ClassWrapper.getWrapper( valueClass, null ).getJsonType();
        switch( type ) {
            case ClassWrapper.JSON_NON_QUOTE: // Number
            case ClassWrapper.JSON_OBJECT: // generic number
                return applyTransform( number );
            case ClassWrapper.JSON_BYTE:
                return applyTransform( (byte)number );
            case ClassWrapper.JSON_FLOAT:
                return applyTransform( (float)number );
            case ClassWrapper.JSON_INTEGER:
                return applyTransform( (int)number );
            case ClassWrapper.JSON_LONG:
                return applyTransform( (long)number );
            case ClassWrapper.JSON_DOUBLE:
                return applyTransform( number );
            case ClassWrapper.JSON_BOOLEAN:
                return applyTransform( number != 0 );
            case ClassWrapper.JSON_SHORT:
                return applyTransform( (short)number );
            case ClassWrapper.JSON_CHAR:
                return applyTransform( (char)number );
        }
        throw new JsonException( "Unknown number type: " + type );
    }

}
