/*
 * Keeps distinct ints in ascending order in the first count slots of an array, with the rest of
 * the array as spare capacity. Add, remove and contains all find their slot with a binary search
 * over that used range. Adding shifts later values right and grows the array when it is full, and
 * removing shifts them left. The iterator walks the values in ascending order, asSeries walks them
 * in descending order, and insert and delete pass through to add and remove.
 */
package com.inet.search.index;

import com.inet.cache.MemorySize;
import com.inet.search.index.dataseries.DataSeries;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

/**
 * A sorted set implementation with an array for primitive ints.
 */
class SortedIntArraySet extends AbstractCollection<Integer> implements IdCollection<Integer>
{

    private static final int HEADER_SIZE = MemorySize.alignObjectSize( 20L );

    /**
     * Only slots 0 to count-1 are valid, and they are sorted ascending with no duplicates.
     */
    private int[] values;

    private int count;

    public SortedIntArraySet()
    {
        this( 3 );
    }

    SortedIntArraySet( int capacity )
    {
        values = new int[capacity];
    }

    /**
     * The given array is kept as it is, not copied, and every slot counts as used, so it must
     * already be sorted ascending with no duplicates.
     */
    SortedIntArraySet( @Nonnull int[] values )
    {
        this.values = values;
        this.count = values.length;
    }

    public @Nonnull ChangeResult addValue( @Nonnull Integer entry )
    {
        return addInt( entry );
    }

    /**
     * Add a int value
     *
     * @param value the value to add
     * @return the change state
     */
    @Nonnull
    ChangeResult addInt( int value )
    {
        int[] values = this.values;
        int count = this.count;
        // The search is limited to the used range, so the unused zero slots in the spare capacity
        // are never matched.
        int index = Arrays.binarySearch( values, 0, count, value );
        if( index >= 0 )
            return ChangeResult.NoChanges;
        if( count == values.length )
        {
            // Growth example: a full array of length 3 becomes 5 (3 * 1.5 + 1 = 5.5, truncated),
            // and then 5 becomes 8.
            this.values = values = Arrays.copyOf( values, (int)( values.length * 1.5f + 1 ) );
        }
        // A miss returns -(insertion point) - 1. For values {2, 5}, adding 4 returns -2, which
        // gives index 1.
        index = -( 1 + index );
        if( index < count )
        {
            System.arraycopy( values, index, values, index + 1, count - index );
        }
        values[index] = value;
        this.count = count + 1;

        return ChangeResult.Changed;
    }

    public @Nonnull ChangeResult removeValue( @Nonnull Integer entry )
    {
        return removeInt( entry );
    }

    /**
     * Remove the value.
     *
     * @param value to remove
     * @return the change state
     */
    @Nonnull
    ChangeResult removeInt( int value )
    {
        int[] values = this.values;
        int count = this.count;
        int index = Arrays.binarySearch( values, 0, count, value );
        if( index < 0 )
            return ChangeResult.NoChanges;
        // Shifts the tail left over the removed slot, and the old last slot drops out of the used
        // range.
        System.arraycopy( values, index + 1, values, index, ( count - index ) - 1 );
        this.count--;
        return ChangeResult.Changed;
    }

    @Override
    public int size()
    {
        return count;
    }

    @Override
    public int memorySizeFor( int valueCacheDepth )
    {
        // The size is based on the array's full capacity, not on count.
        return HEADER_SIZE + MemorySize.arraySize( values.length, 4 );
    }

    @Override
    public boolean contains( @Nonnull Object id )
    {
        return contains( ( (Integer)id ).intValue() );
    }

    /**
     * Check if the set contains the id.
     *
     * @param value the search id
     * @return true when the id was found.
     */
    boolean contains( int value )
    {
        int index = Arrays.binarySearch( values, 0, count, value );
        return index >= 0;
    }

    @Override
    public @Nonnull Iterator<@Nonnull Integer> iterator()
    {
        return new Iterator<>()
        {

            // The iterator captures the array and the count when it is created, so a later add
            // that grows the array is not seen. The min keeps the walk inside the captured array.
            private int[] data = values;

            private int count = Math.min( SortedIntArraySet.this.count, data.length );

            private int index = 0;

            @Override
            public boolean hasNext()
            {
                return index < count;
            }

            @Override
            @Nonnull
            public Integer next()
            {
                if( !hasNext() )
                    throw new NoSuchElementException();
                return data[index++];
            }
        };
    }

    @Override
    public @Nonnull DataSeries<Integer> asSeries()
    {
        return new DataSeries<>()
        {

            private int[] data = values;

            // Starts after the highest value and walks down, returning null once every value has
            // been returned.
            private int index = Math.min( SortedIntArraySet.this.count, data.length );

            @Override
            public Integer next()
            {
                return index > 0 ? Integer.valueOf( data[--index] ) : null;
            }
        };
    }

    @Override
    public @Nonnull ChangeResult delete( @Nonnull Integer entry )
    {
        return removeValue( entry );
    }

    @Override
    public @Nonnull ChangeResult insert( @Nonnull Integer entry )
    {
        return addValue( entry );
    }

}
