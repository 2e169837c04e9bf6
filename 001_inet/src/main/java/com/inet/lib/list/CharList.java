package com.inet.lib.list;

/**
 * A list of chars with an extendable data array.
 */
public class CharList implements Cloneable
{
    /**
     * Lock
     */
    private final Object lock = new Object();

    /**
     * The internal char array.
     */
    private char[] chars;

    /**
     * Number of chars in array
     */
    private int count;

    /**
     * Increment of array size if array is too small.
     */
    private int capacityIncrement;

    /**
     * Create a new instance with CAPACITY "10".
     */
    public CharList()
    {
        this( 10 );
    }

    /**
     * Number of Elements in array = 0 capacity = capacityincrement.
     * 
     * @param capacity The default capacity.
     */
    public CharList( int capacity )
    {
        this( capacity, 0 );
    }

    /**
     * Number of Elements in array = 0.
     * 
     * @param capacity The default capacity.
     * @param capacityIncrement The default capacityincrement.
     */
    public CharList( int capacity, int capacityIncrement )
    {
        // A capacityIncrement of 0 or less makes ensureCapacity double the array.
        chars = new char[capacity];
        this.capacityIncrement = capacityIncrement;
    }

    /**
     * Sets the capacity to the given capacity. If the capacity is below the count, the count will be the capacity.
     * 
     * @param capacity The capacity.
     */
    public final void setCapacity( int capacity )
    {
        if( capacity < count )
        {
            count = capacity;
        }
        // Shrinking below count drops the trailing chars. Only the first count chars are copied
        // into the new array.
        if( capacity != chars.length )
        {
            char[] newArray = new char[capacity];
            System.arraycopy( chars, 0, newArray, 0, count );
            chars = newArray;
        }
    }

    /**
     * Checks the array size and if it is too small, it will increase it.
     * 
     * @param minCapacity The needed array size.
     */
    private final void ensureCapacity( int minCapacity )
    {
        // Grows in capacityIncrement steps or by doubling. For example, 10 slots needing 25 become
        // 25 with increment 5, or 40 with doubling. Arrays over 100000 that are more than twice
        // the need shrink to twice the need, or to the need plus the increment.
        int capacity = chars.length;
        if( minCapacity > capacity )
        {
            if( capacityIncrement > 0 )
            {
                do
                {
                    capacity += capacityIncrement;
                } while( capacity < minCapacity );
            }
            else
            {
                // An empty array would stay empty when doubled, so doubling starts from 1.
                if( capacity == 0 )
                    capacity = 1;
                do
                {
                    capacity *= 2;
                } while( capacity < minCapacity );
            }
        }
        else if( capacity > 100000 && capacity > 2 * minCapacity )
        {
            if( capacityIncrement > 0 )
            {
                capacity = minCapacity + capacityIncrement;
            }
            else
            {
                capacity = 2 * minCapacity;
            }
        }
        int len = capacity;
        if( len != chars.length )
        {
            setCapacity( len );
        }
    }

    /**
     * Adds an element in the array.
     * 
     * @param element The element.
     */
    public final void addElement( char element )
    {
        // Only a full array calls ensureCapacity, so appends never shrink it.
        if( count >= chars.length )
        {
            ensureCapacity( count + 1 );
        }
        chars[count++] = element;
    }

    /**
     * Gets the number of elements in the array.
     * 
     * @return int the number of components.
     */
    public final int size()
    {
        return count;
    }

    /**
     * Changes the number of allowed elements.
     * 
     * @param newSize The number of allowed elements.
     */
    public final void setSize( int newSize )
    {
        for( int i = newSize; i < count; i++ )
        {
            // Dropped positions are reset to 0, so a later setSize that grows the list shows zeros
            // rather than old chars.
            chars[i] = 0;
        }
        ensureCapacity( newSize );
        count = newSize;
    }

    /**
     * Removes all elements of the array.
     */
    public final void clear()
    {
        setSize( 0 );
    }

    /**
     * Search for value in chars.
     * 
     * @param ch The element.
     * @return The index or -1 if ch is not in array.
     */
    public final int indexOf( char ch )
    {
        for( int i = 0; i < count; i++ )
        {
            if( ch == chars[i] )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns a clone of this CharList.
     * 
     * (non-Javadoc)
     * 
     * @see java.lang.Object#clone()
     */
    @Override
    public final Object clone()
    {
        CharList result;
        try
        {
            result = (CharList)super.clone();
        }
        catch( CloneNotSupportedException e )
        {
            // should never happen, as this class implements this interface
            throw new IllegalStateException();
        }
        // The whole array is copied, so the clone keeps the same capacity and can change
        // independently of this list.
        result.chars = chars.clone();
        return result;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( '(' );
        for( int i = 0; i < count; i++ )
        {
            if( i > 0 )
            {
                sb.append( ',' ).append( ' ' );
            }
            // Chars are appended as characters, not as numbers.
            sb.append( chars[i] );
        }
        sb.append( ')' );
        return sb.toString();
    }
}
