package com.inet.lib.list;

/**
 * Map with an very small memory consumption for a fixed size key(Char[1]) and value(Char[1]) layout.
 */
public class CharCharMap
{
    /**
     * The keys.
     */
    char[] keys;

    /**
     * The values.
     */
    char[] values;

    /**
     * The smallest key.
     */
    int minKey;

    /**
     * The biggest key.
     */
    int maxKey;

    /**
     * The load factor. If size*loadFactor is bigger than the arrays a new array will be created.
     */
    float loadFactor;

    /**
     * The current size of the map.
     */
    int size;

    /**
     * Create a map with a default size
     */
    public CharCharMap()
    {
        this( 15, 0.75F );
    }

    /**
     * Create a map.
     * 
     * @param initialSize The size that should be allocated.
     * @param maxLoad The load factor. If size*loadFactor is bigger than the arrays a new array will be created.
     */
    public CharCharMap( int initialSize, float maxLoad )
    {
        if( maxLoad < 0.01F || maxLoad > 1.0F ) //prevent a very small load factor
        {
            throw new IllegalArgumentException( "maxLoad out of range" );
        }
        if( initialSize < 1 )
        {
            throw new IllegalArgumentException( "initial size out of range" );
        }
        // Setting the low four bits gives a length of at least 15. For example, 1 becomes 15, and
        // both 16 and 20 become 31.
        int size = initialSize | 0xF;
        keys = new char[size];
        values = new char[size];
        clearValues();
        this.loadFactor = maxLoad;
    }

    /**
     * Set unused values. The default key[] do not need an cloning because 0 is the default value
     */
    private void clearValues()
    {
        if( values != null )
        {
            for( int i = 0; i < values.length; i++ )
            {
                values[i] = '\uFFFF';
            }
        }
    }

    /**
     * Reinserts all used entries of the old arrays into the current arrays.
     * 
     * @param keys The old array for the keys.
     * @param values The old array for the values.
     */
    private final void rehash( char[] keys, char[] values )
    {
        for( int i = 0; i < keys.length; i++ )
        {
            char key = keys[i];
            char v = values[i];
            if( v != '\uFFFF' && v != '\uFFFE' )
            {
                put( key, v );
            }
        }
    }

    /**
     * Gets the value for the key.
     * 
     * @param key The key
     * @return The value or '\uFFFF', if no value is stored for this key.
     */
    public final char get( char key )
    {
        // Keys outside the range seen by put cannot be present, so the probe is skipped.
        if( key < minKey || key > maxKey )
        {
            return '\uFFFF';
        }
        int hash = key % keys.length;
        // Linear probing with wraparound. The run counter limits the search to one pass when no
        // empty slot exists.
        for( int i = hash, run = 0; run < keys.length; run++ )
        {
            char v = values[i];
            // A never-used slot ends the probe chain, so the key is absent.
            if( v == '\uFFFF' )
            {
                return '\uFFFF';
            }
            if( keys[i] == key )
            {
                // A matching key on a removed slot reads as absent.
                if( v == '\uFFFE' )
                {
                    return '\uFFFF';
                }
                return v;
            }
            i = (i + 1) % keys.length;
        }
        return '\uFFFF';
    }

    /**
     * Put a new value in the map.
     * 
     * @param key The key.
     * @param value The value.
     * @return The previous value at this index, or 65535 if no value was previously stored.
     */
    public final int put( char key, char value )
    {
        if( value < 0 )
        {
            throw new IllegalArgumentException( "negative values are not allowed: " + value );
        }
        // Resizing happens before the hash is taken, because the hash depends on the array length.
        // With the defaults (15 slots, 0.75) the threshold is (int)11.25 = 11, so the put that
        // finds 11 entries doubles the table first, even if it only overwrites an existing key.
        if( size >= (int)(loadFactor * keys.length) )
        {
            resize();
        }
        int hash = key % keys.length;
        if( key < minKey )
        {
            if( key < 0 )
            {
                throw new IllegalArgumentException( "negative keys are not allowed: " + key );
            }
            minKey = key;
        }
        if( key > maxKey )
        {
            maxKey = key;
        }
        for( int i = hash, run = 0; run < keys.length; run++ )
        {
            char v = values[i];
            // The first empty or removed slot on the chain takes the new entry.
            if( v == '\uFFFF' || v == '\uFFFE' )
            {
                keys[i] = key;
                values[i] = value;
                size++;
                // The return type is int, so "no previous value" reaches the caller as 65535.
                return '\uFFFF';
            }
            else if( keys[i] == key )
            {
                values[i] = value;
                return v;
            }
            i = (i + 1) % keys.length;
        }
        throw new IllegalStateException( "put " + key + ":" + value + " failed" );
    }

    /**
     * Resize the arrays and recreate the map.
     */
    private final void resize()
    {
        char[] oldIn = keys;
        char[] oldVal = values;
        // Doubling and then setting the low four bits turns 15 into 31 and 31 into 63.
        int size = keys.length * 2;

        size = size | 0xF;
        // The count restarts at zero because rehash adds every live entry back through put.
        this.size = 0;
        this.keys = new char[size];
        this.values = new char[size];
        clearValues();
        rehash( oldIn, oldVal );
    }

    /**
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( "[" );
        boolean first = true;
        // Entries appear in slot order, not key order. Keys print as characters, values as
        // numbers.
        for( int i = 0; i < keys.length; i++ )
        {
            char v = values[i];
            if( v != '\uFFFF' && v != '\uFFFE' )
            {
                if( first )
                {
                    first = false;
                }
                else
                {
                    sb.append( ",\n" );
                }
                sb.append( keys[i] ).append( '=' ).append( (int)v );
            }
        }
        sb.append( "]" );
        return sb.toString();
    }

    /**
     * @return The number of stored entries.
     */
    public final int size()
    {
        return size;
    }

    /**
     * Check if key is already in map
     * 
     * @param key The key to look for
     * @return true if key is already in map
     */
    public final boolean containsKey( char key )
    {
        return get( key ) != '\uFFFF';
    }
}
