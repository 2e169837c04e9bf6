package com.inet.lib.json;

import com.inet.lib.io.UTF8StreamWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A writer/serializer for the binary BON format.
 * <p>
 * Field names are written only once. Every later occurrence of the same field name writes only its index.
 * </p>
 */
class BonWriter {

    /**
     * The output stream
     */
    private final OutputStream out;

    /**
     * Indexes of the field names that are already written
     */
    private final HashMap<String, Integer> nameIndexes = new HashMap<>();

    /**
     * Create a new writer
     *
     * @param out the outputstream
     * @throws IOException if an I/O error occurs
     */
    BonWriter( @Nonnull OutputStream out ) throws IOException {
        // The four header bytes are written as soon as the writer is built, so the stream already
        // holds them before the first value.
        this.out = out;
        // header: the characters 'B', 'O', 'N' followed by a zero byte
        out.write( 66 );
        out.write( 79 );
        out.write( 78 );
        out.write( 0 );
    }

    /**
     * Writes any value depending on its json type
     *
     * @param o the value, can be null
     * @throws IOException if an I/O error occurs
     */
    void writeObject( @Nullable Object o ) throws IOException {
        if( o == null ) {
            out.write( 33 );
        } else {
            // The json type picks the tag byte. The tag values written in this class are the
            // format itself, so changing one makes data already written unreadable.
            ClassWrapper wrapper = ClassWrapper.getWrapper( o.getClass(), null );
            int type = wrapper.getJsonType();
            switch( type ) {
                case ClassWrapper.JSON_QUOTE:
                    writeString( o.toString() );
                    break;
                case ClassWrapper.JSON_COLLECTION:
                    writeCollection( (Collection<?>)o );
                    break;
                case ClassWrapper.JSON_MAP:
                    writeMap( (Map<?, ?>)o );
                    break;
                case ClassWrapper.JSON_ARRAY:
                    writeArray( o );
                    break;
                case ClassWrapper.JSON_ENUM:
                    writeString( ((Enum<?>)o).name() );
                    break;
                case ClassWrapper.JSON_OBJECT:
                    writeBean( o, wrapper );
                    break;
                case ClassWrapper.JSON_DATE:
                    writeLong( ((Date)o).getTime() );
                    break;
                case ClassWrapper.JSON_BOOLEAN:
                    // A boolean is a tag byte alone, 35 for true and 34 for false, with no
                    // payload.
                    out.write( ((Boolean)o).booleanValue() ? 35 : 34 );
                    break;
                case ClassWrapper.JSON_BYTE:
                case ClassWrapper.JSON_SHORT:
                case ClassWrapper.JSON_INTEGER:
                case ClassWrapper.JSON_LONG:
                    // Byte, short, int and long share one encoding, so the width of the source
                    // type is not kept.
                    writeLong( ((Number)o).longValue() );
                    break;
                case ClassWrapper.JSON_FLOAT:
                    writeFloat( ((Float)o).floatValue() );
                    break;
                case ClassWrapper.JSON_DOUBLE:
                    writeDouble( ((Double)o).doubleValue() );
                    break;
                case ClassWrapper.JSON_CHAR:
                    //chars are written as integers
                    writeLong( ((Character)o).charValue() );
                    break;
                case ClassWrapper.JSON_BYTES:
                    writeBytes( (byte[])o );
                    break;
                default:
                    // Bytes of enclosing containers may already be written when this throws, so
                    // the output is left incomplete.
                    throw new JsonException( "Unknown json type: " + type );
            }
        }
    }

    /**
     * Writes a string
     *
     * @param s the string
     * @throws IOException if an I/O error occurs
     */
    private void writeString( @Nonnull String s ) throws IOException {
        int length = s.length();
        // The length is the count of UTF-16 chars, not of UTF-8 bytes. Up to 31 chars it is packed
        // into the tag, so "abc" gives 67 and an empty string gives 64. Longer strings write tag
        // 44 and then the length.
        if( length <= 31 ) {
            out.write( 64 + length );
        } else {
            out.write( 44 );
            writeVarLongTail( length );
        }
        UTF8StreamWriter writer = new UTF8StreamWriter( out );
        writer.write( s );
        writer.flushSurrogate();
    }

    /**
     * Write a byte array
     *
     * @param a the array
     * @throws IOException if an I/O occurs
     */
    private void writeBytes( byte @Nonnull [] a ) throws IOException {
        // Tag 45, the length, then the bytes unchanged.
        out.write( 45 );
        writeVarLongTail( a.length );
        out.write( a );
    }

    /**
     * Writes an array of primitives or of Objects
     *
     * @param array the array
     * @throws IOException if an I/O error occurs
     */
    private void writeArray( @Nonnull Object array ) throws IOException {
        Class<?> componentType = array.getClass().getComponentType();
        if( componentType != null && componentType.isPrimitive() ) {
            int type = ClassWrapper.getWrapper( componentType, null ).getJsonType();
            switch( type ) {
                case ClassWrapper.JSON_BOOLEAN:
                    writeBooleanArray( (boolean[])array );
                    return;
                case ClassWrapper.JSON_SHORT:
                    writeShortArray( (short[])array );
                    return;
                case ClassWrapper.JSON_INTEGER:
                    writeIntArray( (int[])array );
                    return;
                case ClassWrapper.JSON_LONG:
                    writeLongArray( (long[])array );
                    return;
                case ClassWrapper.JSON_FLOAT:
                    writeFloatArray( (float[])array );
                    return;
                case ClassWrapper.JSON_DOUBLE:
                    writeDoubleArray( (double[])array );
                    return;
                case ClassWrapper.JSON_CHAR:
                    writeCharArray( (char[])array );
                    return;
                default:
            }
        }
        // Every array of a reference type is an Object[], so the cast holds for those.
        writeObjectArray( (Object[])array );
    }

    /**
     * Writes an array of booleans
     *
     * @param a the array
     * @throws IOException if an I/O error occurs
     */
    private void writeBooleanArray( boolean @Nonnull [] a ) throws IOException {
        // Arrays use the same tag 46 and layout as collections: the element count, then each
        // element.
        out.write( 46 );
        int length = a.length;
        writeVarLongTail( length );
        for( int i = 0; i < length; i++ ) {
            out.write( a[i] ? 35 : 34 );
        }
    }

    /**
     * Writes an array of shorts
     *
     * @param a the array
     * @throws IOException if an I/O error occurs
     */
    private void writeShortArray( short @Nonnull [] a ) throws IOException {
        out.write( 46 );
        int length = a.length;
        writeVarLongTail( length );
        for( int i = 0; i < length; i++ ) {
            writeLong( a[i] );
        }
    }

    /**
     * Writes an array of ints
     *
     * @param a the array
     * @throws IOException if an I/O error occurs
     */
    private void writeIntArray( int @Nonnull [] a ) throws IOException {
        out.write( 46 );
        int length = a.length;
        writeVarLongTail( length );
        for( int i = 0; i < length; i++ ) {
            writeLong( a[i] );
        }
    }

    /**
     * Writes an array of longs
     *
     * @param a the array
     * @throws IOException if an I/O error occurs
     */
    private void writeLongArray( long @Nonnull [] a ) throws IOException {
        out.write( 46 );
        int length = a.length;
        writeVarLongTail( length );
        for( int i = 0; i < length; i++ ) {
            writeLong( a[i] );
        }
    }

    /**
     * Writes an array of floats
     *
     * @param a the array
     * @throws IOException if an I/O error occurs
     */
    private void writeFloatArray( float @Nonnull [] a ) throws IOException {
        out.write( 46 );
        int length = a.length;
        writeVarLongTail( length );
        for( int i = 0; i < length; i++ ) {
            writeFloat( a[i] );
        }
    }

    /**
     * Writes an array of doubles
     *
     * @param a the array
     * @throws IOException if an I/O error occurs
     */
    private void writeDoubleArray( double @Nonnull [] a ) throws IOException {
        out.write( 46 );
        int length = a.length;
        writeVarLongTail( length );
        for( int i = 0; i < length; i++ ) {
            writeDouble( a[i] );
        }
    }

    /**
     * Writes an array of chars
     *
     * @param a the array
     * @throws IOException if an I/O error occurs
     */
    private void writeCharArray( char @Nonnull [] a ) throws IOException {
        out.write( 46 );
        int length = a.length;
        writeVarLongTail( length );
        for( int i = 0; i < length; i++ ) {
            // Each char goes through writeObject and ends as an integer, the same as a single
            // Character.
            writeObject( Character.valueOf( a[i] ) );
        }
    }

    /**
     * Writes an array of Objects
     *
     * @param a the array
     * @throws IOException if an I/O error occurs
     */
    private void writeObjectArray( Object @Nonnull [] a ) throws IOException {
        out.write( 46 );
        int length = a.length;
        writeVarLongTail( length );
        for( int i = 0; i < length; i++ ) {
            writeObject( a[i] );
        }
    }

    /**
     * Writes a collection of Objects
     *
     * @param c the collection
     * @throws IOException if an I/O error occurs
     */
    private void writeCollection( @Nonnull Collection<?> c ) throws IOException {
        out.write( 46 );
        int size = c.size();
        int i = 0;
        // The count is written before iterating. If iteration yields a different number of
        // elements, the count already in the stream is wrong, so this fails instead of returning.
        writeVarLongTail( size );
        for( Object obj : c ) {
            writeObject( obj );
            i++;
        }
        if( size != i ) {
            throw new JsonException( "Size of collection has changed on serializing from " + size + " to " + i + " of " + c.getClass().getName() );
        }
    }

    /**
     * Writes a map of Objects
     *
     * @param m the map
     * @throws IOException if an I/O error occurs
     */
    private void writeMap( Map<?, ?> m ) throws IOException {
        // A map has no count. Tag 42 opens it, key and value alternate, and 43 closes it. Keys go
        // through writeObject, so they are not limited to strings.
        out.write( 42 );
        for( Map.Entry<?, ?> e : m.entrySet() ) {
            writeObject( e.getKey() );
            writeObject( e.getValue() );
        }
        out.write( 43 );
    }

    /**
     * Writes a bean to the output stream
     *
     * @param o the Object to write as a Bean
     * @param wrapper the wrapped Class
     * @throws IOException if an I/O error occurs
     */
    private void writeBean( @Nonnull Object o, @Nonnull ClassWrapper wrapper ) throws IOException {
        // A bean opens with 41 and is closed with 43, the same end byte as a map.
        out.write( 41 );
        DeclaredField[] fields = wrapper.getDeclaredFields();
        for( int i = 0; i < fields.length; i++ ) {
            try {
                DeclaredField field = fields[i];
                Object value = field.getField().get( o );
                // A null value is written as 33 unless the field excludes nulls. In that case the
                // name and the value are both left out.
                if( value != null || !field.isExcludeNull() ) {
                    String key = field.getName();
                    // The first time a name is seen it is written as a string and gets the next
                    // index: 0 for the first name, 1 for the second. Later it is written as that
                    // index through writeLong. Indexes live as long as this writer and span all
                    // beans of the stream, so a reader must number names in the same order.
                    Integer index = nameIndexes.get( key );
                    if( index == null ) {
                        writeString( key );
                        nameIndexes.put( key, Integer.valueOf( nameIndexes.size() ) );
                    } else {
                        writeLong( index.intValue() );
                    }
                    writeObject( value );
                }
            } catch( IllegalAccessException iae ) {
                // A field that can't be read is reported and skipped. Its name is not written and
                // takes no index.
                iae.printStackTrace( Json.getErrorStream() );
            } catch( StackOverflowError soe ) {
                // attach the object that was serialized when the stack overflow occurred
                JsonException jsonException = new JsonException( String.valueOf( o ) );
                // An empty stack trace keeps the added exception small, since it only carries the
                // text of the object.
                jsonException.setStackTrace( new StackTraceElement[0] );
                soe.addSuppressed( jsonException );
                // If the error keeps no suppressed exceptions, a new error with the same message
                // and stack trace carries the note instead. Each enclosing bean rethrows through
                // here too, so one note is added per nesting level.
                if( soe.getSuppressed().length == 0 ) {
                    StackOverflowError cause = new StackOverflowError( soe.getMessage() );
                    cause.addSuppressed( jsonException );
                    if( cause.getSuppressed().length > 0 ) {
                        cause.setStackTrace( soe.getStackTrace() );
                        throw cause;
                    }
                }
                throw soe;
            }
        }
        out.write( 43 );
    }

    /**
     * Writes a float to the stream
     *
     * @param value the value to be send
     * @throws IOException if an I/O error occurs
     */
    private void writeFloat( float value ) throws IOException {
        //2^21 = 2'097'152
        int n = (int)value;
        // An integral value in [-2^21, 2^21) is written as an integer. That takes at most a tag
        // and three 7-bit bytes, fewer than the five bytes of the float form. -0.0 becomes 0 this
        // way. NaN fails the comparison and values beyond int range fail the bound, so those keep
        // their bits.
        if( n == value && n < 0x200000 && n >= -0x200000 ) {
            writeLong( n );
            return;
        }
        int f = Float.floatToIntBits( value );
        out.write( 38 );
        // The bits are written big-endian. write keeps only the low eight bits of its argument, so
        // no mask is needed.
        out.write( f >> 24 );
        out.write( f >> 16 );
        out.write( f >> 8 );
        out.write( f );
    }

    /**
     * Writes a double to the stream
     *
     * @param value the value to be send
     * @throws IOException if an I/O error occurs
     */
    private void writeDouble( double value ) throws IOException {
        //2^21 = 2'097'152
        long n = (long)value;
        // Same rule as for floats, measured against the nine bytes of the double form.
        if( n == value && n < 0x200000 && n >= -0x200000 ) {
            writeLong( n );
            return;
        }
        long f = Double.doubleToLongBits( value );
        out.write( 39 );
        out.write( (int)(f >> 56) );
        out.write( (int)(f >> 48) );
        out.write( (int)(f >> 40) );
        out.write( (int)(f >> 32) );
        out.write( (int)(f >> 24) );
        out.write( (int)(f >> 16) );
        out.write( (int)(f >> 8) );
        out.write( (int)f );
    }

    /**
     * Encode a long value to an fast and compact format.
     * <p>
     * Values from -32 to 31 are written as a single byte. Other values write a type byte followed by the
     * value with 7 bits per byte.
     * </p>
     *
     * @param value the long value to encode
     * @throws IOException if an I/O error occurs
     */
    private void writeLong( long value ) throws IOException {
        // Values 0 to 31 become one byte, 128 to 159.
        if( value >= 0 ) {
            if( value <= 31 ) {
                out.write( 128 + (int)value );
            } else {
                out.write( 36 );
                writeVarLongTail( value );
            }
        } else {
            // The complement maps -1 to 0 and -32 to 31, so these become bytes 160 to 191. Unlike
            // negation it can't overflow: Long.MIN_VALUE becomes Long.MAX_VALUE.
            value = value ^ 0xffffffffffffffffl;
            if( value <= 31 ) {
                out.write( 160 + (int)value );
            } else {
                out.write( 37 );
                writeVarLongTail( value );
            }
        }
    }

    /**
     * Writes the long value with 7 bits per byte. The last byte has the highest bit set.
     *
     * @param value the value to write
     * @throws IOException if an I/O error occurs
     */
    private void writeVarLongTail( long value ) throws IOException {
        // The 7-bit groups are written most significant first, and only the last has the high bit
        // set. 300 gives 0x02, 0xAC. 0 gives the single byte 0x80.
        writeVarLongBody( value >>> 7 );
        out.write( (byte)(0x80l + (value & 0x7f)) );
    }

    /**
     * Writes the head of the long value
     *
     * @param value the value to write
     * @throws IOException if an I/O error occurs
     */
    private void writeVarLongBody( long value ) throws IOException {
        // Recursion stops at zero, so leading zero groups are not written and a 63-bit value needs
        // at most nine groups.
        if( value == 0 ) {
            return;
        }
        writeVarLongBody( value >>> 7 );
        out.write( (byte)(value & 0x7f) );
    }

}
