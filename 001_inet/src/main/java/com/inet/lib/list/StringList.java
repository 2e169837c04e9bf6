package com.inet.lib.list;

import java.io.BufferedReader;
import java.io.Externalizable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * A list of Strings with an extendable data array.
 */
public final class StringList implements Externalizable, Cloneable
{
    /**
     * Lock object.
     */
    private final Object lock = new Object();

    /**
     * The internal data array.
     */
    private String[] elements;

    /**
     * Number of Elements in array
     */
    private int count;

    /**
     * Increment of array size if array is too small.
     */
    private int capacityIncrement;

    /**
     * Create a new instance with CAPACITY "10".
     */
    public StringList()
    {
        this( 10 );
    }

    /**
     * Create an instance based on the contents of the given Vector.
     * 
     * @param vector The vector
     */
    public StringList( Vector vector )
    {
        // Every element of the vector must be a String, because copyInto stores into a String
        // array and throws ArrayStoreException otherwise. The array has exactly size() slots, so
        // the first add will grow it.
        this( vector.size() );
        vector.copyInto( elements );
        count = vector.size();
    }

    /**
     * Create an instance with the contents of the given array.
     * 
     * @param array The array.
     */
    public StringList( String[] array )
    {
        // A null array fails here with NullPointerException, before addAll's own null check is
        // reached.
        this( array.length );
        addAll( array );
    }

    /**
     * Copy contents of stringlist
     * 
     * @param info The other
     */
    public StringList( StringList info )
    {
        this( info.size() );

        // Only the used part is copied. The new list owns its own array, but the String objects
        // are shared.
        System.arraycopy( info.elements, 0, elements, 0, info.count );
        count = info.count;
    }

    /**
     * Number of Elements in array = 0 capacity = capacityincrement.
     * 
     * @param capacity The default capacity.
     */
    public StringList( int capacity )
    {
        this( capacity, 0 );
    }

    /**
     * Number of Elements in array = 0.
     * 
     * @param capacity The default capacity.
     * @param capacityIncrement The default capacityincrement.
     */
    public StringList( int capacity, int capacityIncrement )
    {
        // A capacityIncrement of 0 or less makes ensureCapacity double the array. A negative
        // capacity throws NegativeArraySizeException.
        elements = new String[capacity];
        this.capacityIncrement = capacityIncrement;
    }

    /**
     * Returns the component at the given index. Throws an ArrayIndexOutOfBoundsException if the index is out of bounds
     * 
     * @param idx The component index.
     * @return component at index.
     */
    public final String elementAt( int idx )
    {
        // A negative index passes this test and is then rejected by the array access, with the
        // same exception type.
        if( idx < count )
        {
            return elements[idx];
        }
        throw new ArrayIndexOutOfBoundsException( idx );
    }

    /**
     * Sets the capacity to the given capacity. If the capacity is below the count, the count will be the capacity.
     * 
     * @param capacity The capacity.
     */
    public final void setCapacity( int capacity )
    {
        // Shrinking below count drops the trailing elements. Only the first count entries are
        // copied into the new array.
        if( capacity < count )
        {
            count = capacity;
        }
        if( capacity != elements.length )
        {
            String[] newArray = new String[capacity];
            System.arraycopy( elements, 0, newArray, 0, count );
            elements = newArray;
        }
    }

    /**
     * Checks the array size and if it is too small, it will increase it.
     * 
     * @param minCapacity The needed array size.
     */
    private final void ensureCapacity( int minCapacity )
    {
        // Grows in capacityIncrement steps or by doubling until minCapacity fits. For example,
        // length 10 with minCapacity 25 becomes 25 with increment 5, or 40 with doubling. It also
        // shrinks arrays over 100000 that are more than twice the need: 300000 with minCapacity
        // 100000 becomes 200000, or 101000 with increment 1000.
        int capacity = elements.length;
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
                // Doubling zero would stay zero forever, so an empty array starts from 1.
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
        // The array is reallocated only when the computed length differs from the current one.
        if( len != elements.length )
        {
            setCapacity( len );
        }
    }

    /**
     * Adds an element in the array.
     * 
     * @param obj The element.
     */
    public final void addElement( String obj )
    {
        // ensureCapacity is called only when the array is full, so appends never reach the shrink
        // branch.
        if( count >= elements.length )
            ensureCapacity( count + 1 );
        elements[count++] = obj;
    }

    /**
     * Inserts an element in the array at the given position.
     * 
     * @param obj The element.
     * @param index The position.
     */
    public final void insertElementAt( String obj, int index )
    {
        // An index equal to count appends at the end.
        if( index > count )
        {
            throw new ArrayIndexOutOfBoundsException( index );
        }
        ensureCapacity( count + 1 );
        // arraycopy handles the overlapping source and target, moving the tail one slot to the
        // right.
        System.arraycopy( elements, index, elements, index + 1, count - index );
        elements[index] = obj;
        count++;
    }

    /**
     * Removes the element at index position.
     * 
     * @param idx The component index.
     * @return The removed element.
     */
    public final String removeElementAt( int idx )
    {
        String obj = elements[idx];
        // Removing the last element needs no shift.
        if( idx < count - 1 )
        {
            System.arraycopy( elements, idx + 1, elements, idx, count - idx - 1 );
        }
        // Clearing the freed slot stops the array from holding a reference to the removed string.
        elements[--count] = null;
        return obj;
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
        // Slots dropped by shrinking are nulled before ensureCapacity runs, which may also
        // reallocate a large array to a smaller one.
        for( int i = newSize; i < count; i++ )
        {
            elements[i] = null;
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
     * (non-Javadoc)
     * 
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    @Override
    public final void writeExternal( ObjectOutput out ) throws IOException
    {
        // The format is the count followed by each element; readExternal reads them back in the
        // same order.
        out.writeInt( count );

        for( int i = 0; i < count; ++i )
        {
            out.writeObject( elements[i] );
        }
    }

    /**
     * (non-Javadoc)
     * 
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    @Override
    public final void readExternal( ObjectInput in ) throws java.io.IOException, java.lang.ClassNotFoundException
    {
        count = in.readInt();
        // The existing array is reused when it already has room for count entries.
        if( elements.length < count )
        {
            elements = new String[count];
        }
        for( int i = 0; i < count; ++i )
        {
            // Each object read must be a String or null, otherwise a ClassCastException is thrown.
            elements[i] = (String)in.readObject();
        }
    }

    /**
     * Search for obj with equals in elements.
     * 
     * @param obj The element.
     * @return The index or -1 if obj is not in array.
     */
    public final int indexOf( String obj )
    {
        // A null argument is never found, even if the list holds null entries.
        if( obj == null )
            return -1;
        for( int i = 0; i < count; i++ )
        {
            // obj is the receiver, so null entries in the list are compared without exception.
            if( obj.equals( elements[i] ) )
                return i;
        }
        return -1;
    }

    /**
     * Search for obj with equalsIgnoreCase() in elements.
     * 
     * @param obj The element.
     * @return The index or -1 if obj is not in array.
     */
    public final int indexOfIgnoreCase( String obj )
    {
        if( obj == null )
        {
            return -1;
        }
        for( int i = 0; i < count; i++ )
        {
            if( obj.equalsIgnoreCase( elements[i] ) )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes an element or, more exactly, the first element that is the same as the passed parameter.
     * 
     * @param obj The element.
     */
    public final void removeElement( String obj )
    {
        int index = indexOf( obj );
        if( index < 0 )
        {
            return;
        }
        removeElementAt( index );
    }

    /**
     * Converts the contents of the list to a vector.
     * 
     * @return The new vector.
     */
    public final Vector toVector()
    {
        Vector vec = new Vector( count );
        for( int i = 0; i < count; i++ )
        {
            vec.addElement( elements[i] );
        }
        return vec;
    }

    /**
     * Check if object is in array.
     * 
     * @param entry The element.
     * @return True if object is in array.
     */
    public final boolean contains( String entry )
    {
        return indexOf( entry ) >= 0;
    }

    /**
     * Check if object is in array ignoring case.
     * 
     * @param entry The element.
     * @return True if object is in array.
     */
    public final boolean containsIgnoreCase( String entry )
    {
        return indexOfIgnoreCase( entry ) >= 0;
    }

    /**
     * Checks if the components of the list contain duplicate (ignore case) names.
     * 
     * @return If a duplicate is found it's value is returned, otherwise "".
     */
    public final String containsDuplicates()
    {
        // Every pair is compared ignoring case, n*(n-1)/2 comparisons in all. The value returned
        // is the entry at the lowest index that has a later match.
        for( int i = 0; i < count; i++ )
        {
            String first = elements[i];
            for( int j = i + 1; j < count; j++ )
            {
                if( first.equalsIgnoreCase( elements[j] ) )
                {
                    return first;
                }
            }
        }
        return "";
    }

    /**
     * Converts the contents of the list to an array.
     * 
     * @return The new array.
     */
    public final String[] toArray()
    {
        return toArray( new String[count] );
    }

    /**
     * Converts the contents of the list to an array.
     * 
     * @param arr The array that should be used, otherwise a new array is generated.
     * @return The array with the StringList contents.
     */
    public final String[] toArray( String[] arr )
    {
        // The given array is reused only when its length equals count exactly; otherwise a new one
        // is returned. Callers must therefore use the return value.
        if( arr == null || arr.length != count )
        {
            arr = new String[count];
        }
        System.arraycopy( elements, 0, arr, 0, count );
        return arr;
    }

    /**
     * Converts the contents of the list to an array.
     * 
     * @param arr The array that should be used, must have the correct size.
     */
    public final void copyInto( String[] arr )
    {
        // Unlike toArray, a wrong length here is an error rather than a reason to allocate.
        if( arr == null || arr.length != count )
        {
            throw new RuntimeException();
        }
        System.arraycopy( elements, 0, arr, 0, count );
    }

    /**
     * Add all entries to an array.
     * 
     * @param arr The array.
     */
    public final void addAll( String[] arr )
    {
        if( arr == null )
        {
            throw new RuntimeException();
        }
        // The array grows once for the whole batch instead of once per element.
        ensureCapacity( count + arr.length );
        System.arraycopy( arr, 0, elements, count, arr.length );
        count += arr.length;
    }

    /**
     * Add all entries to an array.
     * 
     * @param arr The array.
     */
    public final void addAll( StringList arr )
    {
        ensureCapacity( count + arr.count );
        // arr.elements is read after ensureCapacity, so adding a list to itself copies from the
        // grown array.
        System.arraycopy( arr.elements, 0, elements, count, arr.count );
        count += arr.count;
    }

    /**
     * Sets an element at a specific index.
     * 
     * @param obj The element.
     * @param index The index.
     */
    public final void setElementAt( String obj, int index )
    {
        if( index < count )
        {
            elements[index] = obj;
            return;
        }
        throw new ArrayIndexOutOfBoundsException( index );
    }

    /**
     * Returns the last element of the list.
     * 
     * @return The last element.
     */
    public final String lastElement()
    {
        // On an empty list this reads index -1 and throws ArrayIndexOutOfBoundsException.
        return elements[count - 1];
    }

    /**
     * Returns a clone of this StringList.
     * 
     * (non-Javadoc)
     * 
     * @see java.lang.Object#clone()
     */
    @Override
    public final Object clone()
    {
        StringList result;
        try
        {
            // super.clone copies every field, including count, capacityIncrement and the lock
            // reference. The clone therefore shares the object returned by getID.
            result = (StringList)super.clone();
        }
        catch( CloneNotSupportedException e )
        {
            // should never happen, as this class implements this interface
            throw new IllegalStateException();
        }
        // A separate array of the same length keeps later changes from showing in both lists. The
        // String objects themselves are shared.
        result.elements = new String[elements.length];
        System.arraycopy( elements, 0, result.elements, 0, count );
        return result;
    }

    /**
     * Check for element in list.
     * 
     * @return True, if the list is empty.
     */
    public final boolean isEmpty()
    {
        return count == 0;
    }

    /**
     * Gives the lock object of this list.
     * 
     * @return The lock object
     */
    public final Object getID()
    {
        // None of the methods here synchronize on this object, so callers that share the list must
        // lock on it themselves.
        return lock;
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
            // Null entries print as null.
            sb.append( elements[i] );
        }
        sb.append( ')' );
        return sb.toString();
    }

    /**
     * Returns the content at the given index. Throws an ArrayIndexOutOfBoundsException if the index is out of bounds
     * 
     * @param idx The index
     * @return the content
     * @throws ArrayIndexOutOfBoundsException If the index is out of bounds
     */
    public final Object getObjectAt( int idx )
    {
        return elementAt( idx );
    }

    /**
     * Simple save the StringList to an textfile.
     * 
     * @param file The file the StringList should be stored in.
     * @throws IOException when an IOException occurs.
     */
    public final void save( File file ) throws IOException
    {
        // FileWriter uses the platform default charset. PrintWriter does not throw on write
        // errors, so only failing to open the file raises IOException. Each element becomes one
        // line: an element containing line breaks is read back as several elements, and a null is
        // written as the text null.
        PrintWriter pw = new PrintWriter( new FileWriter( file ) );
        for( int i = 0; i < count; i++ )
        {
            pw.println( elements[i] );
        }
        pw.close();
    }

    /**
     * Simple load a StringList from a textfile.
     * 
     * @param file The file the StringList should be loaded from.
     * @throws IOException when an IOException occurs.
     */
    public final void load( File file ) throws IOException
    {
        // Lines are appended to the current contents; the list is not cleared first. readLine
        // strips the line terminators that println adds in save.
        BufferedReader reader = new BufferedReader( new FileReader( file ) );
        String line = reader.readLine();
        while( line != null )
        {
            addElement( new String( line ) );
            line = reader.readLine();
        }
        reader.close();
    }

    /**
     * Sort all data in the List.
     */
    public final void sort()
    {
        // Only the first count slots are sorted, in String natural order by char values, and a
        // null entry throws NullPointerException. Arrays.sort on objects is stable, so equal
        // strings keep their order.
        java.util.Arrays.sort( elements, 0, count, new Comparator()
        {
            @Override
            public int compare( Object o1, Object o2 )
            {
                return ((String)o1).compareTo( (String)o2 );
            }
        } );
    }
}
