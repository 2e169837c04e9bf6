package com.inet.lib.list;

/**
 * Map with an very small memory consumption for a fixed size key(int) and value(Char[1]) layout.
 */
public class IntCharMap
{
    /**
     * The keys.
     */
    int[] keys;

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
    public IntCharMap()
    {
        this( 15, 0.75F );
    }

    /**
     * Create a map.
     * 
     * @param initialSize The size that should be allocated.
     * @param maxLoad The load factor. If size*loadFactor is bigger than the arrays a new array will be created.
     */
    public IntCharMap( int initialSize, float maxLoad )
    {
        if( maxLoad < 0.01F || maxLoad > 1.0F ) //prevent a very small load factor
        {
            throw new IllegalArgumentException( "maxLoad out of range" );
        }
        if( initialSize < 1 )
        {
            throw new IllegalArgumentException( "initial size out of range" );
        }
        // Setting the low four bits makes the length at least 15. For example, 1 becomes 15 and 40
        // becomes 47.
        int size = initialSize | 0xF;
        keys = new int[size];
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
    private final void rehash( int[] keys, char[] values )
    {
        for( int i = 0; i < keys.length; i++ )
        {
            int key = keys[i];
            char v = values[i];
            if( v != '\uFFFF' && v != '\uFFFE' )
            {
                put( key, v );
            }
        }
    }

    /**
     * Gets the value for the int.
     * 
     * @param key The int key
     * @return The value or '\uFFFF', if no value is stored for this key.
     */
    public final char get( int key )
    {
        // minKey never drops below 0, so this also turns away negative keys before the modulo
        // below could yield a negative index.
        if( key < minKey || key > maxKey )
        {
            return '\uFFFF';
        }
        int hash = key % keys.length;
        for( int i = hash, run = 0; run < keys.length; run++ )
        {
            char v = values[i];
            if( v == '\uFFFF' )
            {
                return '\uFFFF';
            }
            if( keys[i] == key )
            {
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
    public final int put( int key, char value )
    {
        if( value < 0 )
        {
            throw new IllegalArgumentException( "negative values are not allowed: " + value );
        }
        // Resize first, since the hash below depends on keys.length. The check runs before the key
        // is looked up, so overwriting an existing key can also trigger a resize.
        if( size >= (int)(loadFactor * keys.length) )
        {
            resize();
        }
        int hash = key % keys.length;
        // A negative key is rejected here, but only after any resize above has already happened.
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
        // Linear probing with wraparound. The run counter limits the search to one pass over all
        // slots.
        for( int i = hash, run = 0; run < keys.length; run++ )
        {
            char v = values[i];
            if( v == '\uFFFF' || v == '\uFFFE' )
            {
                keys[i] = key;
                values[i] = value;
                size++;
                // The return type is int, so "no previous value" arrives as 65535.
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
        int[] oldIn = keys;
        char[] oldVal = values;
        int size = keys.length * 2;

        size = size | 0xF;
        // size restarts at zero because rehash counts every live entry again through put.
        this.size = 0;
        this.keys = new int[size];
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
                // Entries appear in slot order, not key order, and the value prints as its number.
                sb.append( keys[i] ).append( '=' ).append( (int)v );
            }
        }
        sb.append( "]" );
        return sb.toString();
    }
}
