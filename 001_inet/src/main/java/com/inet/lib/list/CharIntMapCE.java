package com.inet.lib.list;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * A simple map for chars as keys and int values primitive, for the case that this will load by serializer
 */
public class CharIntMapCE implements Externalizable {

    /**
     * The key field.
     */
    char[] keys;

    /**
     * The values field.
     */
    int[] values;

    /**
     * The number of stored entries.
     */
    int size;

    /**
     * The value that marks an empty slot
     */
    private int emptyMarker;

    /**
     * Serialization constructor.
     */
    public CharIntMapCE() {
        // a default constructor for serialization defined
    }

    /**
     * Constructor.
     *
     * @param emptyMarker the value that marks an empty slot
     */
    public CharIntMapCE( int emptyMarker ) {
        this( 15, emptyMarker );
    }

    /**
     * Constructor.
     *
     * @param initialSize the initial size
     * @param emptyMarker the value that marks an empty slot
     */
    public CharIntMapCE( int initialSize, int emptyMarker ) {
        super();
        if( initialSize < 1 ) {
            throw new IllegalArgumentException( "initial size out of range" );
        }
        // Setting the low four bits makes the table at least 15 slots and always odd: 1 gives 15,
        // 16 gives 31, 40 gives 47.
        initialSize |= 15;
        this.keys = new char[initialSize];
        this.values = new int[initialSize];
        this.emptyMarker = emptyMarker;
        // A slot counts as free only by its value, so every value starts as emptyMarker; char 0 is
        // a real key and cannot mark a free slot.
        Arrays.fill( this.values, emptyMarker );
    }

    /**
     * reinsert of all entries
     */
    private final void reinsertAll( char[] oldKeys, int[] oldValues ) {

        for( int i = 0; i < oldKeys.length; i++ ) {
            int v = oldValues[i];
            if( v != emptyMarker ) { // skip the empty slots
                put( oldKeys[i], v );
            }
        }
    }

    /**
     * Clear the cache
     */
    public final void clear() {
        size = 0;
        Arrays.fill( keys, (char)0 );
        Arrays.fill( values, emptyMarker );
    }

    /**
     * Get a value from the cache.
     *
     * @param key the key of the selected element
     * @return the value or the empty marker
     */
    public final int get( int key ) {
        int len = keys.length;
        int hash = key % len;
        int checkLen = len;

        // Linear probing, at most one full pass over the table; an absent key yields emptyMarker.
        for( ; checkLen > 0; checkLen-- ) {
            if( keys[hash] == key ) {
                return values[hash];
            }
            if( values[hash] == emptyMarker ) {
                return emptyMarker;
            }
            hash++;
            if( hash >= keys.length ) {
                hash = 0;
            }
        }
        return emptyMarker;
    }

    /**
     * Check if no element is contained.
     *
     * @return true, if no element is contained
     */
    public final boolean isEmpty() {
        return size == 0;
    }

    /**
     * Add a value into the cache.
     *
     * @param key   the key of the selected element
     * @param value the value to cache
     * @return the previous value or the empty marker
     */
    public final int put( char key, int value ) {

        // Growth is checked before probing, so replacing an existing key can also grow the table.
        // With 15 slots the limit is (int)11.25 = 11, so the 12th put doubles first.
        if( size >= (int)(0.75f * keys.length) ) {
            // rescale cache
            grow();
        }

        int hash = key % keys.length;
        int checkLen = 0;
        while( checkLen < keys.length ) {
            int v = values[hash];
            // The first free slot ends the chain. No method here frees a single slot, so a chain
            // never has gaps.
            if( v == emptyMarker ) {
                keys[hash] = key;
                values[hash] = value;
                size++;
                return emptyMarker;
            }
            if( keys[hash] == key ) {
                values[hash] = value;
                return v;
            }
            checkLen++;
            hash = (hash + 1) % keys.length;
        }
        // Only reached with every slot taken, which the 75% limit prevents.
        throw new IllegalStateException();
    }

    /**
     * Resize the map to fit the new size;
     */
    private final void grow() {
        char[] oldKeys = this.keys;
        int[] oldValues = this.values;

        // 15 becomes 31, then 63 and 127. Size is reset because put counts the reinserted entries
        // again.
        int newSize = this.keys.length * 2;
        newSize = newSize | 15;
        this.keys = new char[newSize];
        this.values = new int[newSize];
        size = 0;
        Arrays.fill( this.values, emptyMarker );
        reinsertAll( oldKeys, oldValues );
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append( "[" );
        boolean first = true;
        for( int i = 0; i < keys.length; i++ ) {
            int v = values[i];
            if( v != emptyMarker ) {
                if( first ) {
                    first = false;
                } else {
                    sb.append( ",\n" );
                }
                sb.append( keys[i] ).append( '=' ).append( v );
            }
        }
        sb.append( "]" );
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void writeExternal( ObjectOutput out ) throws IOException {
        out.writeInt( emptyMarker );
        out.writeInt( size );
        // Only occupied slots are written, in slot order, so the reader rebuilds the table by
        // rehashing instead of copying its layout.
        for( int i = 0; i < keys.length; i++ ) {
            char k = keys[i];
            int v = values[i];

            if( v != emptyMarker ) {
                out.writeChar( k );
                out.writeInt( v );
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    @Override
    public final void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        emptyMarker = in.readInt();
        // This local shadows the field; the field is counted up by put.
        final int size = in.readInt();

        // Capacity keeps the loaded entries below the growth limit: 20 entries give (int)26.67 =
        // 26, then 31 slots with limit 23. Zero entries give 15.
        final int newSize = (int)(size / 0.75f);
        int loadcapacity = newSize | 15;
        keys = new char[loadcapacity];
        values = new int[loadcapacity];
        Arrays.fill( values, emptyMarker );

        for( int i = 0; i < size; i++ ) {
            char key = in.readChar();
            int value = in.readInt();
            put( key, value );
        }
    }

    /**
     * Get the current size of the map
     * 
     * @return the size (number of stored entries)
     */
    public final int size() {
        return size;
    }

    
    /**
     * @return the keys
     */
    public final char[] getKeys() {
        // This is the live table including free slots; its length is the capacity, not size.
        return keys;
    }
    
    /**
     * Get the keys of all stored entries.
     * @return return the keys as array
     */
    public final char[] getKeysArray() {
        // Occupancy is tested through each slot's value; the result follows slot order, not
        // insertion order.
        char a[]=new char[size];
        int start=0;
        for(int i=0;i<keys.length;i++) {
            if( values[i]!=emptyMarker) {
                if(start==size) {
                    throw new RuntimeException( "out of bounds "+start+" : "+size );
                }
                a[start++]=keys[i];
            }
        }
        return a;
    }
}
