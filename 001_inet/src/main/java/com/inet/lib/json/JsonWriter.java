/*
 * Serializes a value graph to compact JSON by appending text to an Appendable. writeValue asks
 * ClassWrapper for the JSON type of the value's class and dispatches to the string, array,
 * collection, map or object writer. Those writers call writeValue again for each element, so
 * nesting is handled by recursion. For each object field, the JsonWriterFilter decides whether it
 * is written, how its value is transformed and which name it gets. Text goes to out as it is
 * produced, so after an IOException the output written so far is incomplete.
 */
package com.inet.lib.json;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A writer/serializer for compact JSON without any whitespace. The counterpart of {@link JsonParser}.
 */
class JsonWriter {

    /**
     * The output
     */
    private final Appendable out;

    /**
     * The filter for the fields of objects
     */
    private JsonWriterFilter filter = new JsonWriterFilter() {
    };

    /**
     * Create a new writer
     *
     * @param out the output
     */
    JsonWriter( @Nonnull Appendable out ) {
        this.out = out;
    }

    /**
     * Set the filter for the fields of objects.
     *
     * @param filter the filter
     */
    void setWriterFilter( @Nonnull JsonWriterFilter filter ) {
        // The new filter applies to all later writeObject calls and is not reset after a value is
        // written.
        this.filter = filter;
    }

    /**
     * Writes any value depending on its json type
     *
     * @param o the value, can be null
     * @throws IOException if an I/O error occurs
     */
    void writeValue( @Nullable Object o ) throws IOException {
        // A null at any depth, including map values and array elements, becomes the literal null.
        if( o == null ) {
            out.append( "null" );
            return;
        }
        // The wrapper is looked up by the runtime class, so an object is written according to its
        // actual class, not the declared type of the field holding it.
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
            case ClassWrapper.JSON_BYTES:
                // byte[] is written as an array of numbers because the parser reads it only in this form
                writeArray( o );
                break;
            case ClassWrapper.JSON_ENUM:
                // Enums are written by name(), so an overridden toString does not change the
                // output.
                writeString( ((Enum<?>)o).name() );
                break;
            case ClassWrapper.JSON_OBJECT:
                writeObject( o, wrapper );
                break;
            case ClassWrapper.JSON_DATE:
                // A Date becomes a bare number of milliseconds since the epoch, so no time zone or
                // format is involved.
                out.append( Long.toString( ((Date)o).getTime() ) );
                break;
            case ClassWrapper.JSON_CHAR:
                // A char becomes a quoted one-character string.
                writeString( o.toString() );
                break;
            default:
                // boolean, numbers and other Number classes without quotes
                out.append( o.toString() );
        }
    }

    /**
     * Writes a quoted and escaped string
     *
     * @param s the string
     * @throws IOException if an I/O error occurs
     */
    private void writeString( @Nonnull String s ) throws IOException {
        // Quote, backslash and the named control characters get short escapes. Other characters
        // below space get a backslash-u escape with four hex digits. Everything else, including
        // non-ASCII characters, is written unchanged.
        out.append( '"' );
        int length = s.length();
        for( int i = 0; i < length; i++ ) {
            char c = s.charAt( i );
            switch( c ) {
                case '"':
                    out.append( "\\\"" );
                    break;
                case '\\':
                    out.append( "\\\\" );
                    break;
                case '\n':
                    out.append( "\\n" );
                    break;
                case '\r':
                    out.append( "\\r" );
                    break;
                case '\t':
                    out.append( "\\t" );
                    break;
                case '\b':
                    out.append( "\\b" );
                    break;
                case '\f':
                    out.append( "\\f" );
                    break;
                default:
                    if( c < ' ' ) {
                        // The two hex digits come from the high and low nibble, in lower case.
                        // Example: char 27 gives nibbles 1 and 11, written as 0, 0, 1, b after the
                        // u.
                        out.append( "\\u00" ).append( Character.forDigit( c >> 4, 16 ) ).append( Character.forDigit( c & 0xF, 16 ) );
                    } else {
                        out.append( c );
                    }
            }
        }
        out.append( '"' );
    }

    /**
     * Writes an array of primitives or of Objects
     *
     * @param array the array
     * @throws IOException if an I/O error occurs
     */
    private void writeArray( @Nonnull Object array ) throws IOException {
        out.append( '[' );
        // Array.getLength and Array.get also handle primitive arrays, boxing each element so
        // writeValue can dispatch on it. Example: an int array holding 1 and 2 becomes [1,2].
        int length = Array.getLength( array );
        for( int i = 0; i < length; i++ ) {
            if( i > 0 ) {
                out.append( ',' );
            }
            writeValue( Array.get( array, i ) );
        }
        out.append( ']' );
    }

    /**
     * Writes a collection of Objects
     *
     * @param c the collection
     * @throws IOException if an I/O error occurs
     */
    private void writeCollection( @Nonnull Collection<?> c ) throws IOException {
        out.append( '[' );
        // The flag puts a comma only between elements; an empty collection gives [].
        boolean first = true;
        for( Object obj : c ) {
            if( !first ) {
                out.append( ',' );
            }
            first = false;
            writeValue( obj );
        }
        out.append( ']' );
    }

    /**
     * Writes a map. The keys are written as strings.
     *
     * @param m the map
     * @throws IOException if an I/O error occurs
     */
    private void writeMap( @Nonnull Map<?, ?> m ) throws IOException {
        out.append( '{' );
        boolean first = true;
        for( Map.Entry<?, ?> e : m.entrySet() ) {
            if( !first ) {
                out.append( ',' );
            }
            first = false;
            Object key = e.getKey();
            // Keys are always quoted strings: enum keys by name() and other keys by
            // String.valueOf. An Integer key 5 becomes "5", and a null key becomes "null".
            writeString( key instanceof Enum ? ((Enum<?>)key).name() : String.valueOf( key ) );
            out.append( ':' );
            writeValue( e.getValue() );
        }
        out.append( '}' );
    }

    /**
     * Writes the fields of an object
     *
     * @param o the object
     * @param wrapper the wrapped class
     * @throws IOException if an I/O error occurs
     */
    private void writeObject( @Nonnull Object o, @Nonnull ClassWrapper wrapper ) throws IOException {
        out.append( '{' );
        boolean first = true;
        // Fields are written in the order that getDeclaredFields of the wrapper returns.
        for( DeclaredField field : wrapper.getDeclaredFields() ) {
            try {
                Object value = field.getField().get( o );
                // The ignore check sees the raw value before transformValue. The comma is written
                // only after the check, so skipped fields leave no stray commas.
                if( filter.fieldShouldBeIgnored( field, value ) ) {
                    continue;
                }
                value = filter.transformValue( field, value );
                if( !first ) {
                    out.append( ',' );
                }
                first = false;
                // The written name comes from the filter, which may differ from the Java field
                // name.
                writeString( filter.transformFieldName( field ) );
                out.append( ':' );
                writeValue( value );
            } catch( IllegalAccessException iae ) {
                // A field that can't be read is reported and skipped
                iae.printStackTrace( Json.getErrorStream() );
            }
        }
        out.append( '}' );
    }
}
