package com.inet.lib.list;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * Resizable array list of primitive <CODE>int</CODE> values. This class is
 * roughly equivalent to <CODE>Vector</CODE>, except that it is unsynchronized
 * and stores the values unboxed.
 *
 * <p>Each <CODE>IntList</CODE> instance has a <I>capacity</I>.  The
 * capacity is the size of the array used to store the elements in the
 * list.  It is always at least as large as the list size.  As elements
 * are added to an <CODE>IntList</CODE>, its capacity grows
 * automatically.</p>
 *
 * <p><strong>Note that this implementation is not synchronized.</strong>
 * If multiple threads access an instance concurrently, and at least one of
 * the threads modifies the list structurally, it <i>must</i> be synchronized
 * externally.</p>
 *
 * @see java.util.Vector
 */

public final class IntList implements java.io.Externalizable, Cloneable {
  
  /**
   * Only getID returns this object; no method here synchronizes on it. A clone shares the same
   * lock object.
   */
  private final Object lock = new Object();
  /**
   * The array buffer into which the elements of the IntList are stored. The
   * capacity of the IntList is the length of this array buffer.
   * 
   * @serial
   */
  private int[] elements;
  /**
   * The size of the IntList (the number of elements it contains).
   * 
   * @serial
   */
  private int count;
  /**
   * The amount by which the capacity of the IntList is automatically
   * incremented when its size becomes greater than its capacity. If the
   * capacity increment is less than or equal to zero, the capacity of the
   * IntList is doubled each time it needs to grow.
   *
   * @serial
   */
  private int capacityIncrement;

  /**
   * Constructs an empty list with an initial capacity of ten.
   */
  public IntList() {
    this( 10 );
  }

  /**
   * Constructs an array list containing the Integer elements of the specified vector,
   * in the order of the vector.
   * 
   * @param c the vector whose elements are to be placed into this list.
   * @throws NullPointerException if the specified vector is null.
   */
  public IntList( Vector c ){
    this( c.size() );
    for( int i = 0; i < c.size(); i++ ){
      // Each element is cast to Integer and unboxed. A null element throws NullPointerException,
      // and any other type throws ClassCastException.
      elements[i] = (Integer)c.elementAt( i );
    }
    count = c.size();
  }

  /**
   * Constructs an array list containing the elements of the specified list, in
   * the same order.
   * 
   * @param c the list whose elements are to be placed into this list.
   * @throws NullPointerException if the specified list is null.
   */
  public IntList( IntList c ){
    this( c.size() );
    // Only the first c.count values are copied into a buffer sized to c.size().
    System.arraycopy( c.elements, 0, elements, 0, c.count );
    count = c.count;
  }

  /**
   * Constructs an empty list with the specified initial capacity.
   * 
   * @param initialCapacity the initial capacity of the list.
   */
  public IntList( int initialCapacity ){
    this( initialCapacity, 0 );
  }

  /**
   * Constructs an empty list with the specified initial capacity and capacity
   * increment.
   * 
   * @param initialCapacity the initial capacity of the list
   * @param capacityIncrement the amount by which the capacity is automatically
   *        incremented when its size becomes greater than its capacity.
   */
  public IntList( int initialCapacity, int capacityIncrement ){
    elements = new int[initialCapacity];
    this.capacityIncrement = capacityIncrement;
  }

  /**
   * Returns the element at the specified position in this list.
   * 
   * @param index index of element to return.
   * @return the element at the specified position in this list.
   */
  public final int elementAt( int index ){
    // Only the upper bound is checked here. A negative index fails on the array access itself.
    if( index < count ) return elements[index];
    throw new ArrayIndexOutOfBoundsException( index );
  }

  /**
   * Sets the capacity of this list. If the capacity is smaller than the
   * current size, the list is truncated.
   * 
   * @param capacity size of the capacity of this list
   */
  public final void setCapacity( int capacity ){
    // count is truncated first so that the copy below never reads past the new capacity.
    if( capacity < count ){
      count = capacity;
    }
    if( capacity != elements.length ){
      int[] oldData = elements;
      elements = new int[capacity];
      System.arraycopy( oldData, 0, elements, 0, count );
    }
  }

  /**
   * Increases the capacity of this IntList instance, if necessary, to ensure
   * that it can hold at least the number of elements specified by the minimum
   * capacity argument. A very large, mostly unused buffer is reduced.
   * 
   * @param minCapacity the desired minimum capacity.
   * @see java.util.Vector#ensureCapacity(int)
   */
  private final void ensureCapacity( int minCapacity ){
    int oldCapacity = elements.length;
    int newCapacity;

    // This grows by whole increments, or by doubling. For example, increment 5, capacity 10 and
    // minimum 27 give 15, 20, 25 and then 30.
    if( minCapacity > oldCapacity ){
      if( capacityIncrement > 0 ){
        newCapacity = oldCapacity + capacityIncrement;
        while( newCapacity < minCapacity ){
          newCapacity += capacityIncrement;
        }
      }else{
        // A zero-length buffer is treated as 1, so doubling still makes progress: 0 becomes 2.
        if( oldCapacity == 0 ) oldCapacity = 1;
        newCapacity = oldCapacity * 2;
        while( newCapacity < minCapacity ){
          newCapacity *= 2;
        }
      }
    }else if( (oldCapacity > 100000) && (oldCapacity > 2 * minCapacity) ){
      // reduce
      if( capacityIncrement > 0 ){
        // A buffer over 100000 slots that is more than twice the need is shrunk. For example,
        // 300000 slots with a minimum of 1000 become 2000 without an increment.
        newCapacity = minCapacity + capacityIncrement;
      }else{
        newCapacity = minCapacity * 2;
      }
    }else{
      newCapacity = oldCapacity;
    }
    if( newCapacity != elements.length ){
      setCapacity( newCapacity );
    }
  }

  /**
   * Adds the specified component to the end of this list.
   * 
   * @param obj the component to be added
   * @see java.util.Vector#addElement(Object)
   */
  public final void addElement( int obj ){
    // ensureCapacity is reached here only when the buffer is full, so adding never shrinks it.
    if( count >= elements.length ){
      ensureCapacity( count + 1 );
    }
    elements[count++] = obj;
  }

  /**
   * Inserts the specified element at the specified position in this list. Shifts
   * the element currently at that position (if any) and any subsequent elements to
   * the right (adds one to their indices).
   * 
   * @param element element to be inserted
   * @param index index at which the specified element is to be inserted
   * @throws ArrayIndexOutOfBoundsException if index is greater than size().
   * @see java.util.Vector#insertElementAt(Object,int)
   */
  public final void insertElementAt( int element, int index ){
    if( index > count ){
      throw new ArrayIndexOutOfBoundsException( index );
    }
    // This runs on every insert, so an oversized buffer may also be shrunk here.
    ensureCapacity( count + 1 );
    // System.arraycopy handles the overlapping shift. Inserting at index == count moves nothing.
    System.arraycopy( elements, index, elements, index + 1, count - index );
    elements[index] = element;
    count++;
  }

  /**
   * Removes the element at the specified position in this list. Shifts any
   * subsequent elements to the left (subtracts one from their indices). Returns
   * the element that was removed from the list.
   * 
   * @param index index the index of the element to removed.
   * @return the removed element
   * @see java.util.Vector#removeElementAt(int)
   */
  public final int removeElementAt( int index ){
    int oldValue = elements[index];

    int numMoved = count - index - 1;
    if( numMoved > 0 ){
      System.arraycopy( elements, index + 1, elements, index, numMoved );
    }
    // The vacated slot is reset to 0, so slots past count hold zeros after removals.
    elements[--count] = 0;

    return oldValue;
  }

  /**
   * Returns the number of components in this list.
   * 
   * @return the number of components in this list.
   */
  public final int size(){
    return count;
  }

  /**
   * Sets the size of this list.
   * 
   * @param newSize the new size of this list.
   * @see java.util.Vector#setSize(int)
   */
  public final void setSize( int newSize ){
    if( newSize < count ){
      // Slots past the new size are zeroed. A later setSize that grows the list therefore exposes
      // 0 values.
      for( int i = newSize; i < count; i++ ){
        elements[i] = 0;
      }
    }
    // count is updated only after this call. A shrink keeps at least newSize slots, so no value
    // below newSize is lost.
    ensureCapacity( newSize );
    count = newSize;
  }

  /**
   * Removes all of the elements from this list. The list will be empty after this
   * call returns.
   */
  public final void clear(){
    setSize( 0 );
  }

  /**
   * Save the state of the list to a stream (that is, serialize it).
   * 
   * @serialData The number of elements is emitted (int), followed by all of its
   *             elements (each an <tt>int</tt>) in the proper order.
   */
  @Override
  public final void writeExternal( ObjectOutput s ) throws java.io.IOException{
    // Write out element count
    s.writeInt( count );

    // Write out all elements in the proper order.
    for( int i = 0; i < count; i++ ){
      // Stream format: the int count followed by count ints. capacityIncrement is not written.
      s.writeInt( elements[i] );
    }
  }

  /**
   * Reconstitute the list from a stream (that is, deserialize it).
   */
  @Override
  public final void readExternal( ObjectInput s ) throws java.io.IOException{
    // Read in element count
    count = s.readInt();

    // Read in all elements in the proper order.
    if( elements.length < count ) elements = new int[count];
    // The current buffer is kept when it is already large enough; only the first count slots are
    // overwritten.
    for( int i = 0; i < count; i++ ){
      elements[i] = s.readInt();
    }
  }

  /**
   * Searches for the first occurence of the given value.
   *
   * @param elem a value.
   * @return the index of the first occurrence of the argument in this list; returns
   *         <code>-1</code> if the value is not found.
   */
  public final int indexOf( int elem ){
    // The search covers only the used part of the buffer, so zeros in spare capacity never match.
    for( int i = 0; i < count; i++ ){
      if( elem == elements[i] ) return i;
    }
    return -1;
  }

  /**
   * Removes the first (lowest-indexed) occurrence of the argument from this list. If
   * the value is found in this list, each component in the list with an index
   * greater or equal to the value's index is shifted downward to have an index one
   * smaller than the value it had previously.
   * 
   * @param obj the component to be removed
   * @see java.util.Vector#removeElement(Object)
   */
  public final void removeElement( int obj ){
    // Only the first occurrence of an equal value is removed.
    int i = indexOf( obj );
    if( i < 0 ) return;
    removeElementAt( i );
  }

  /**
   * Converts this list into a Vector.
   * 
   * @return Vector a vector view from this list.
   */
  public final Vector toVector(){
    Vector vector = new Vector( count );
    for( int i = 0; i < count; i++ ){
      vector.addElement( elements[i] );
    }
    return vector;
  }

  /**
   * Returns <tt>true</tt> if this list contains the specified element.
   *
   * @param elem element whose presence in this List is to be tested.
   * @return <tt>true</tt> if the specified element is present; <tt>false</tt>
   * otherwise.
   */

  public final boolean contains( int elem ){
    return indexOf( elem ) >= 0;
  }

  /**
   * Returns an array containing all of the elements in this list in the correct
   * order.
   *
   * @return an array containing all of the elements in this list in the correct
   *         order.
   * @see java.util.Vector#copyInto(Object[])
   */
  public final int[] toArray(){
    // The array is sized exactly to count, so toArray(int[]) uses it as given.
    return toArray( new int[count] );
  }

  /**
   * Returns an array containing all of the elements in this list in the correct
   * order.
   *
   * @param array the array into which the elements of this list are to be stored, if
   *        it has exactly the size of this list; otherwise, a new array is
   *        allocated for this purpose.
   * @return an array containing the elements of this list.
   */
  public final int[] toArray( int[] array ){
    // The caller's array is used only when its length equals count; otherwise a new one is
    // returned.
    if( array == null || array.length != count ){
      array = new int[count];
    }
    System.arraycopy( this.elements, 0, array, 0, count );
    return array;
  }

  /**
   * Copies the components from this list into the specified array. The item at
   * index 0 in this list will be copied into component 0 of array, and so on. The
   * array must have exactly the size of this list.
   * 
   * @param anArray the array into which the components get copied
   * @see java.util.Vector#copyInto(Object[])
   * @throws RuntimeException If the array is not equals in capacity
   */
  public final void copyInto( Integer[] anArray ){
    // Any length other than count is rejected. Each value is boxed into the caller's Integer
    // array.
    if( anArray == null || anArray.length != count ) throw new RuntimeException();
    for( int i = 0; i < count; i++ ){
      anArray[i] = elements[i];
    }
  }

  /**
   * Appends all of the elements in the specified list to the end of this list,
   * in the same order.
   *
   * @param coll list whose elements are to be added to this list.
   * @throws NullPointerException the specified list is null.
   */
  public final void addAll( IntList coll ){
    ensureCapacity( count + coll.count );
    // coll.elements is read after the resize, so adding a list to itself doubles its contents.
    System.arraycopy( coll.elements, 0, elements, count, coll.count );
    count += coll.count;
  }

  /**
   * Sets the component at the specified index of this list to be the specified
   * value. The previous component at that position is discarded.
   *
   * The index must be a value greater than or equal to <tt>0</tt> and less than the
   * current size of the list.
   * 
   * @param element value to be stored at the specified position.
   * @param index index of element to replace.
   * @exception ArrayIndexOutOfBoundsException index is out of range (<tt>index &lt;
   *            0 || index &gt;= size()</tt>).
   * @see java.util.Vector#setElementAt(Object,int)
   */
  public final void setElementAt( int element, int index ){
    if( index < count ){
      elements[index] = element;
    }else{
      throw new ArrayIndexOutOfBoundsException( index );
    }
  }

  /**
   * Returns the last component (the item at index <code>size()-1</code>) of the
   * list.
   * 
   * @return the last component of the list.
   * @throws ArrayIndexOutOfBoundsException if the list is empty.
   * @see java.util.Vector#lastElement()
   */
  public final int lastElement(){
    // An empty list reads index -1, which throws ArrayIndexOutOfBoundsException.
    return elements[count - 1];
  }

  /**
   * Returns a copy of this <tt>IntList</tt> instance.
   * 
   * @return a clone of this <tt>IntList</tt> instance.
   */
  @Override
  public final Object clone(){
    IntList v;
    try{
      v = (IntList)super.clone();
    }catch(CloneNotSupportedException e){
      throw new IllegalStateException(); // cannot happen, the class is Cloneable
    }
    // The whole buffer is copied, so the clone's values change independently. The lock reference
    // is shared through super.clone.
    v.elements = this.elements.clone();
    return v;
  }

  /**
   * Tests if this list has no components.
   * 
   * @return <code>true</code> if this list has no components; <code>false</code>
   *         otherwise.
   * @see java.util.Vector#isEmpty()
   */
  public final boolean isEmpty(){
    return count == 0;
  }

  /**
   * Returns the lock for all operations of this list.
   * 
   * @return the lock for all operations
   */
  public final Object getID(){
    return lock;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public final String toString(){
    StringBuffer text = new StringBuffer();
    text.append( '(' );
    for( int p = 0; p < count; p++ ){
      if( p > 0 ) text.append( ',' ).append( ' ' );
      text.append( elements[p] );
    }
    text.append( ')' );
    return text.toString();
  }

  public final Object getObjectAt( int i ){
    return elementAt( i );
  }
}
