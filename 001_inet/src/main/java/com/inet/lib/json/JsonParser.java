package com.inet.lib.json;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The parser class of a json format.
 */
class JsonParser extends JsonReaderBase {

    /**
     * The parsed string
     */
    private final Reader reader;

    /**
     * Text buffer
     */
    private final StringBuilder textBuffer = new StringBuilder();

    /**
     * If set a character was put back that should be returned first
     */
    private boolean hasUnget;

    /**
     * The putback character
     */
    private int unget;

    /**
     * Create a new parser object
     *
     * @param reader the reader to read from
     * @param encodedValues encoded data for fields
     * @param typeResolver the resolver to use for generic types
     */
    JsonParser( @Nonnull Reader reader, @Nullable Map<Object, Map<String, String>> encodedValues,
            @Nonnull JsonTypeResolver typeResolver ) {
        // The function returns the first instance seen for each equal value. Its cache lives as
        // long as the parser and is never cleared.
        super( (Map)encodedValues, typeResolver, new Function<@Nonnull Object, @Nonnull Object>() {
            /**
             * Equal values that are already read, so that equal values share one instance
             */
            private HashMap<Object, Object> cache = new HashMap<>();

            @Override
            public @Nonnull Object apply( @Nonnull Object obj ) {
                // Lookup uses equals, so an Integer 1 and a Long 1 stay separate instances.
                Object cached = cache.get( obj );
                if( cached != null ) {
                    return cached;
                }
                cache.put( obj, obj );
                return obj;
            }
        } );
        this.reader = reader;
    }

    /**
     * Read an array with exact values. It is not allowed to have more or less values.
     *
     * @param types the type elements of the array
     * @return the parsed values
     * @throws IOException if the reader has an errors on reading from the stream
     * @throws JsonException if the parsed String is not JSON valid
     */
    Object[] readArray( @Nonnull Type[] types ) throws IOException, JsonException {
        Object[] values = new Object[types.length];
        int c = readNonWhitespace();
        if( c != '[' ) {
            if( c == -1 ) {
                throw new EOFException( "Unexpected end of stream, no data at all" );
            }
            throw new JsonException( "Unexpected character: " + (char)c + " [" + c + "]" );
        }
        // Each position is read with its own type. A comma after the last expected value, or a
        // closing bracket before it, fails, so the count must match exactly.
        for( int i = 0; i < types.length; i++ ) {
            values[i] = readValue( types[i], null );
            c = readNonWhitespace();
            switch( c ) {
                case -1:
                    throw new EOFException( "Unexpected end of stream" );
                case ',':
                    if( i >= types.length - 1 ) {
                        throw new JsonException( "Unexpected character: " + (char)c );
                    }
                    break;
                case ']':
                    if( i < types.length - 1 ) {
                        throw new JsonException( "Unexpected character: " + (char)c );
                    }
                    break;
                default:
                    throw new JsonException( "Unexpected character: " + (char)c + " [" + c + "]" );
            }
        }
        return values;
    }

    /**
     * Read any value from the current position.
     *
     * @param type the type of the value to read
     * @param genericParameters generic parameter for a generic type
     * @return the parsed value
     * @throws IOException if the reader has an errors on reading from the stream
     */
    Object readValue( @Nonnull Type type, @Nullable Type genericParameters ) throws IOException {
        int optChar = readNonWhitespace();
        switch( optChar ) {
            case '"':
            case '\'':
                // Both double and single quotes open a string, and it closes only on the same
                // quote.
                return convertValue( readQuotedString( (char)optChar ), type );
            case '{':
                return readObject( type, genericParameters );
            case '[':
                return readCollection( type, genericParameters );
            case -1:
                throw new EOFException( "Unexpected end of JSON data" );
            default:
                // put the character back, it is the first character of the token
                unread( optChar );
                // The token ends before a comma, closing bracket or closing brace, or at end of
                // stream. Whitespace and colons do not end it.
                return convertToken( readUnquotedToken(), type );
        }
    }

    /**
     * Parse an Object or a Map
     *
     * @param t the type of the object
     * @param generic the generic type
     * @return the parsed Object
     * @throws IOException if the reader has an errors on reading from the stream
     */
    Object readObject( @Nonnull Type t, @Nullable Type generic ) throws IOException {
        ClassWrapper wrapper = ClassWrapper.getWrapper( t, generic );
        Object result;
        Type[] typeArguments;
        Type keyGenericType;
        Type valueGenericType;
        int mode = wrapper.getObjectKind();
        switch( mode ) {
            case 1: // a Map
                result = wrapper.newInstance();
                typeArguments = wrapper.getTypeArguments();
                if( typeArguments != null ) {
                    keyGenericType = typeArguments[0];
                    valueGenericType = typeArguments[1];
                } else {
                    keyGenericType = Object.class;
                    valueGenericType = Object.class;
                }
                break;
            case 2: // the values are collected and the object is built at the end
                result = new ObjectBuilder( wrapper );
                keyGenericType = String.class;
                valueGenericType = null;
                break;
            case 3: // the values are collected in a Map and the instance is created at the end
                result = new HashMap<Object, Object>();
                keyGenericType = String.class;
                valueGenericType = null;
                break;
            default:
                if( t == Object.class ) {
                    // without type information read it as a Map
                    wrapper = ClassWrapper.getWrapper( Map.class, generic );
                    mode = 1;
                    result = wrapper.newInstance();
                    typeArguments = wrapper.getTypeArguments();
                    if( typeArguments != null ) {
                        keyGenericType = typeArguments[0];
                        valueGenericType = typeArguments[1];
                    } else {
                        keyGenericType = Object.class;
                        valueGenericType = Object.class;
                    }
                } else {
                    result = wrapper.newInstance();
                    keyGenericType = String.class;
                    valueGenericType = null;
                }
                break;
        }
        // first is true at the start and after each comma, so a leading or doubled comma fails. A
        // closing brace right after a comma is accepted.
        boolean first = true;
        while( true ) {
            int optChar = readNonWhitespace();
            switch( optChar ) {
                case ',':
                    if( !first ) {
                        first = true;
                        continue;
                    }
                    throw new JsonException( "Unexpected character: " + (char)optChar );
                case '}':
                    if( mode == 2 ) {
                        return ((ObjectBuilder)result).build();
                    } else if( mode == 3 ) {
                        // For kind 3 the values were gathered by field name, and the instance is
                        // created from that map only now.
                        result = wrapper.newRecordInstance( (Map<String, Object>)result );
                    }
                    return result;
                case -1:
                    throw new EOFException( "Unexpected end of JSON data" );
            }
            unread( optChar );
            // For every kind but a map, keys are read as strings.
            Object key = readValue( keyGenericType, generic );
            int c = readNonWhitespace();
            if( c != ':' ) {
                throw new JsonException( "Expected a character ':' after a key name." );
            }
            try {
                switch( mode ) {
                    default: {
                        // Keys with no matching field are handed to readField with the key.
                        Field field = wrapper.findField( String.valueOf( key ) );
                        if( field == null ) {
                            readField( result, String.valueOf( key ) );
                        } else {
                            // The field type is resolved against the instance, which already
                            // exists for this kind.
                            Object value = readValue( typeResolver.getGenericType( result, field ), t );
                            try {
                                field.set( result, value );
                            } catch( IllegalAccessException iae ) {
                                iae.printStackTrace( Json.getErrorStream() );
                            }
                        }
                        break;
                    }
                    case 1: {
                        // The value type may depend on the key.
                        Object value = readValue( typeResolver.getMapValueType( key, valueGenericType ), t );
                        ((Map<Object, Object>)result).put( key, value );
                        break;
                    }
                    case 2: {
                        Field field = wrapper.findField( String.valueOf( key ) );
                        if( field == null ) {
                            ((ObjectBuilder)result).encodedValues.put( String.valueOf( key ), readRawValue() );
                        } else {
                            Object value = readValue( field.getGenericType(), t );
                            ((ObjectBuilder)result).rawValues.put( String.valueOf( key ), value );
                        }
                        break;
                    }
                    case 3: {
                        Field field = wrapper.findField( String.valueOf( key ) );
                        if( field == null ) {
                            readField( result, String.valueOf( key ) );
                        } else {
                            // No instance exists yet here, so the type is resolved without one.
                            Object value = readValue( typeResolver.getGenericType( null, field ), t );
                            ((Map<Object, Object>)result).put( String.valueOf( key ), value );
                        }
                        break;
                    }
                }
            } catch( Exception ex ) {
                // Any failure, end of stream included, becomes a JsonException naming the field
                // and type. A failure inside a nested object is wrapped again at each level.
                String message = "Can't parse value for field '" + key + "' in type '" + t.getTypeName() + "'";
                Throwable cause = ex.getCause();
                if( cause != null ) {
                    message += "\n" + cause.toString();
                }
                throw new JsonException( message, ex );
            }
            first = false;
        }
    }

    /**
     * Read the whole tokens as String content without any cleanup of quotes. This is used for encoded fields.
     *
     * @return the tokens as String
     * @throws IOException if the reader has an errors on reading from the stream
     */
    String readText() throws JsonException, IOException {
        return readRawValue();
    }

    /**
     * Parse an array or a Collection.
     * <p>
     * Note: In this method we handle also primitive arrays. Here we must use arrays of the wrapper class.
     *
     * @param t the type of the collection or array
     * @param generic the generic type
     * @return the parsed array or collection
     * @throws IOException if the reader has an errors on reading from the stream
     */
    private Object readCollection( @Nonnull Type t, Type generic ) throws IOException {
        Type genericType;
        Collection<Object> result;
        List<Object> arrayResult;
        Type[] typeArguments;
        Class<?> componentType;
        ClassWrapper wrapper = ClassWrapper.getWrapper( t, generic );
        Class<?> c = wrapper.getClazz();
        typeArguments = wrapper.getTypeArguments();
        // Arrays are gathered in a list first because the size is unknown until the closing
        // bracket.
        if( c.isArray() ) {
            arrayResult = new ArrayList<Object>();
            result = arrayResult;
            componentType = c.getComponentType();
            genericType = typeArguments != null ? typeArguments[0] : componentType;
        } else if( t == Object.class ) {
            arrayResult = new ArrayList<Object>();
            result = arrayResult;
            componentType = null;
            genericType = Object.class;
        } else {
            arrayResult = null;
            componentType = null;
            genericType = typeArguments != null ? typeArguments[0] : Object.class;
            result = (Collection<Object>)ClassWrapper.getWrapper( t, generic ).newInstance();
        }
        boolean first = true;
        while( true ) {
            int optChar = readNonWhitespace();
            switch( optChar ) {
                case ',':
                    if( !first ) {
                        first = true;
                        continue;
                    }
                    throw new JsonException( "Unexpected character: " + (char)optChar );
                case ']':
                    // componentType is set only for arrays. Collections are returned as they are.
                    if( componentType != null ) {
                        Object finalResult;
                        int size = result.size();
                        // Primitive arrays are filled by unboxing. A null element throws
                        // NullPointerException, and an element of another boxed type throws
                        // ClassCastException.
                        if( componentType == byte.class ) {
                            byte[] array = new byte[size];
                            finalResult = array;
                            for( int i = 0; i < size; i++ ) {
                                array[i] = ((Byte)arrayResult.get( i )).byteValue();
                            }
                        } else if( componentType == short.class ) {
                            short[] array = new short[size];
                            finalResult = array;
                            for( int i = 0; i < size; i++ ) {
                                array[i] = ((Short)arrayResult.get( i )).shortValue();
                            }
                        } else if( componentType == int.class ) {
                            int[] array = new int[size];
                            finalResult = array;
                            for( int i = 0; i < size; i++ ) {
                                array[i] = ((Integer)arrayResult.get( i )).intValue();
                            }
                        } else if( componentType == long.class ) {
                            long[] array = new long[size];
                            finalResult = array;
                            for( int i = 0; i < size; i++ ) {
                                array[i] = ((Long)arrayResult.get( i )).longValue();
                            }
                        } else if( componentType == char.class ) {
                            char[] array = new char[size];
                            finalResult = array;
                            for( int i = 0; i < size; i++ ) {
                                array[i] = ((Character)arrayResult.get( i )).charValue();
                            }
                        } else if( componentType == float.class ) {
                            float[] array = new float[size];
                            finalResult = array;
                            for( int i = 0; i < size; i++ ) {
                                array[i] = ((Float)arrayResult.get( i )).floatValue();
                            }
                        } else if( componentType == double.class ) {
                            double[] array = new double[size];
                            finalResult = array;
                            for( int i = 0; i < size; i++ ) {
                                array[i] = ((Double)arrayResult.get( i )).doubleValue();
                            }
                        } else if( componentType == boolean.class ) {
                            boolean[] array = new boolean[size];
                            finalResult = array;
                            for( int i = 0; i < size; i++ ) {
                                array[i] = ((Boolean)arrayResult.get( i )).booleanValue();
                            }
                        } else {
                            // Other arrays are created with the real component type.
                            finalResult = Array.newInstance( componentType, size );
                            for( int i = 0; i < size; i++ ) {
                                ((Object[])finalResult)[i] = arrayResult.get( i );
                            }
                        }
                        return finalResult;
                    }
                    return result;
                case -1:
                    throw new EOFException( "Unexpected end of JSON data" );
            }
            unread( optChar );
            // The element type is resolved with the collection read so far.
            result.add( readValue( typeResolver.getCollectionValueType( result, genericType ), generic ) );
            first = false;
        }
    }

    /**
     * Reads the next non whitespace from stream
     *
     * @return non whitespace character or -1 if the end of the stream
     * @throws IOException if the stream can not be read
     */
    private int readNonWhitespace() throws IOException {
        while( true ) {
            int c = read();
            switch( c ) {
                case -1:
                    return c;
                case 160: //non-breaking whitespace
                    continue;
                default:
                    // Besides 160, every char up to and including the space is skipped, control
                    // chars included.
                    if( c > ' ' ) {
                        return c;
                    }
            }
        }
    }

    /**
     * Read a single character from stream
     *
     * @return the character read, or -1 if the end of the stream has been reached
     * @throws IOException if the stream can not be read
     */
    private int read() throws IOException {
        // Only one char can be pushed back. A second unread before a read replaces the first.
        if( hasUnget ) {
            hasUnget = false;
            return unget;
        }
        return reader.read();
    }

    /**
     * Push a character back to the stream. The next read will return the given character.
     *
     * @param c the character to unread
     */
    private void unread( int c ) {
        unget = c;
        hasUnget = true;
    }

    /**
     * Read a string until the quote is reached
     *
     * @param quoteChar the quote character to close
     * @return the read string
     * @throws IOException if the stream can not be read
     */
    private String readQuotedString( char quoteChar ) throws IOException {
        // All readers share textBuffer, so its content is valid only until the next read call. The
        // returned string is a copy.
        StringBuilder buffer = textBuffer;
        buffer.setLength( 0 );
        while( true ) {
            int c = read();
            switch( c ) {
                case '\\': {
                    int cc = read();
                    switch( cc ) {
                        case '"':
                        case '\'':
                        case '\\':
                        case '/':
                            buffer.append( (char)cc );
                            break;
                        case 'b':
                            buffer.append( '\b' );
                            break;
                        case 'f':
                            buffer.append( '\f' );
                            break;
                        case 'n':
                            buffer.append( '\n' );
                            break;
                        case 'r':
                            buffer.append( '\r' );
                            break;
                        case 't':
                            buffer.append( '\t' );
                            break;
                        case 'u':
                            StringBuilder hex = new StringBuilder();
                            for( int i = 0; i < 4; i++ ) {
                                hex.append( (char)read() );
                            }
                            buffer.append( (char)Integer.parseInt( hex.toString(), 16 ) );
                            break;
                        default: {
                            // The opening quote is put in front so the caret in the message lines
                            // up. With content ab and escape \x the buffer is "ab\ with length 4,
                            // and the caret lands under the x.
                            buffer.insert( 0, quoteChar );
                            buffer.append( '\\' );
                            int pos = buffer.length();
                            buffer.append( (char)cc );
                            for( int i = 0; i < 16; i++ ) {
                                int chr = read();
                                if( chr < 0 ) {
                                    break;
                                }
                                buffer.append( (char)chr );
                            }
                            buffer.append( '\n' );
                            for( int i = 0; i < pos; i++ ) {
                                buffer.append( ' ' );
                            }
                            buffer.append( '^' );
                            throw new JsonException( "Illegal escape character in quoted string:" + (char)cc + " at:\n" + buffer );
                        }
                    }
                    break;
                }
                case -1:
                // A raw line feed or carriage return inside quotes ends the string with an error.
                // The message shows at most the first 50 chars read.
                case 10:
                case 13:
                    throw new JsonException( "Quotation mark not closed: " + buffer.substring( 0, Math.min( buffer.length(), 50 ) ) );
                default: {
                    if( c == quoteChar ) {
                        return applyTransform( buffer.toString() );
                    }
                    buffer.append( (char)c );
                }
            }
        }
    }

    /**
     * Read a token like number or booleans
     *
     * @return the token
     * @throws IOException if the stream can not be read
     */
    private String readUnquotedToken() throws IOException {
        StringBuilder buffer = textBuffer;
        buffer.setLength( 0 );
        while( true ) {
            int c = read();
            switch( c ) {
                // End of stream ends a token without an error. A terminator is pushed back for the
                // caller.
                case -1:
                    return buffer.toString();
                case ',':
                case '}':
                case ']':
                    unread( c );
                    return buffer.toString();
                default:
            }
            buffer.append( (char)c );
        }
    }

    /**
     * Read a complete element object as an String. Here we allow also to return arrays and objects.
     *
     * @return the raw text of the element
     * @throws IOException if the stream can not be read
     */
    private String readRawValue() throws IOException {
        StringBuilder buffer = textBuffer;
        buffer.setLength( 0 );
        // The stack holds the closer expected by each enclosing level, and expectedChar holds the
        // one for the innermost. At top level a comma, ] or } ends the value and is pushed back.
        Stack<Character> stack = new Stack<>();
        int expectedChar = -1;
        while( true ) {
            int c = read();
            switch( c ) {
                case -1:
                    if( stack.size() == 0 ) {
                        return buffer.toString();
                    } else {
                        throw new EOFException( "Unexpected end of JSON data" );
                    }
                // Char 34 is the double quote. The string is copied as a unit, so brackets and
                // commas inside it don't count. A backslash escapes the next char, so "a\\" ends
                // at its last quote. Single-quoted strings get no such treatment.
                case 34: {
                    buffer.append( (char)c );
                    boolean backslash = false;
                    while( true ) {
                        int cc = read();
                        if( cc == -1 ) {
                            break;
                        }
                        buffer.append( (char)cc );
                        if( cc == '"' && !backslash ) {
                            break;
                        }
                        backslash = !backslash && cc == '\\';
                    }
                    // The string is already in the buffer, so the closer check and the append
                    // below are skipped.
                    continue;
                }
                case 44:
                    if( stack.size() == 0 ) {
                        unread( c );
                        return buffer.toString();
                    }
                    break;
                case '[':
                    stack.push( Character.valueOf( (char)expectedChar ) );
                    expectedChar = ']';
                    break;
                case '{':
                    stack.push( Character.valueOf( (char)expectedChar ) );
                    expectedChar = '}';
                    break;
                case ']':
                case '}':
                    if( stack.size() == 0 ) {
                        unread( c );
                        return buffer.toString();
                    }
                    break;
                default:
            }
            // A closer that matches the innermost level restores the closer of the level outside
            // it.
            if( c == expectedChar ) {
                expectedChar = stack.pop().charValue();
            }
            buffer.append( (char)c );
        }
    }

    /**
     * Convert the value raw value to the given class type
     *
     * @param value the value to convert
     * @param type the type to convert to, this can be any java primitive and some special classes
     * @return the converted value
     */
    private Object convertValue( String value, @Nonnull Type type ) {
        return convertScalar( value, type, true );
    }

    /**
     * Convert the token raw value to the given class type
     *
     * @param value the token to convert
     * @param type the type to convert to, this can be any java primitive and some special classes
     * @return the converted value
     */
    private Object convertToken( String value, @Nonnull Type type ) {
        String token = value.trim();
        // Only an unquoted null, in any case, becomes null. A quoted "null" stays a string.
        if( token.equalsIgnoreCase( "null" ) ) {
            return null;
        }
        return convertScalar( token, type, false );
    }

    /**
     * Convert the token raw value to the given class type
     *
     * @param value the token to convert
     * @param type the type to convert to, this can be any java primitive and some special classes
     * @param useSpecialClasses true for a quoted string value, false for an unquoted token
     * @return the converted value
     */
    private Object convertScalar( String value, @Nonnull Type type, boolean useSpecialClasses ) {
        ClassWrapper wrapper = ClassWrapper.getWrapper( type, null );
        switch( wrapper.getJsonType() ) {
            case ClassWrapper.JSON_BOOLEAN:
                // "true" and "1", in any case, are true. Every other text is false, without an
                // error.
                return value.equalsIgnoreCase( "true" ) || value.equalsIgnoreCase( "1" );
            case ClassWrapper.JSON_BYTE:
                return applyTransform( Byte.valueOf( value ) );
            case ClassWrapper.JSON_DOUBLE:
                return applyTransform( Double.valueOf( value ) );
            case ClassWrapper.JSON_FLOAT:
                return applyTransform( Float.valueOf( value ) );
            case ClassWrapper.JSON_LONG:
                // The text must fit the target type: "1.5" for an int or long throws
                // NumberFormatException.
                return applyTransform( Long.valueOf( value ) );
            case ClassWrapper.JSON_SHORT:
                return applyTransform( Short.valueOf( value ) );
            case ClassWrapper.JSON_INTEGER:
                return applyTransform( Integer.valueOf( value ) );
            case ClassWrapper.JSON_DATE:
                // A date is read as epoch milliseconds, quoted or not.
                return new Date( Long.parseLong( value ) );
            default:
                // useSpecialClasses tells the wrapper whether the text was quoted.
                return wrapper.convertValue( value, useSpecialClasses );
        }
    }

    @Override
    Object readValue() throws JsonException, IOException {
        // This variant returns the raw text of the next value.
        return readText();
    }
}
