package com.inet.lib.list;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * A hashtable class with int keys and object values.
 * 
 */
public class IntObjectMap<T> implements java.io.Externalizable {

  /**
   * This marks a removed slot. Probes continue past it, while a null slot ends a probe.
   */
  private final static Object removedMarker = new Object();

  int[] keys;

  Object[] values;

  int entryCount;

  float loadFactor;

  /**
   * Creates an IntObjectMap.
   */
  public IntObjectMap(){
    this( 15, 0.75f );
  }

  /**
   * Creates a new, empty hashtable.
   *
   * @param initialSize the initial size to allocate
   * @param maxLoad the maxium 'percentage filled' the hashtable is allowed to get
   * @exception IllegalArgumentException If initalsize less than 1 or maxLoad is less than
   * 0.01 or more than 1
   */
  public IntObjectMap( final int initialSize, final float maxLoad ){
    if( (maxLoad < 0.01f) | (maxLoad > 1.0f) ) throw new IllegalArgumentException( "maxLoad out of range" );
    if( initialSize < 1 ) throw new IllegalArgumentException( "initial size out of range" );

    int roundsize = initialSize;
    // Capacity is always at least 15, with the low 4 bits set. For example, 15 stays 15, while 16
    // and 20 become 31.
    roundsize |= 0x0f; // set the lowest 4 bits

    keys = new int[roundsize];
    values = new Object[roundsize];

    loadFactor = maxLoad;
  }

  /**
   * Convenience method - puts all entries in the specified arrays into this hashtable.
   * Ignores null entries
   */
  private final void putAllEntries( final int[] keys2, final Object[] values2 ){
    for( int i = 0; i < keys2.length; i++ ){
      final int key = keys2[i];
      final Object value = values2[i];
      // Null and removed slots are skipped, so a rehash drops every marker.
      if( (value != null) && (value != removedMarker) ) put( key, (T)value );
    }
  }

  /**
   * Remove all entries.
   */
  public final void clear(){
    // Keys are left in place. A null value alone makes a slot free.
    Arrays.fill( values, null );
    this.maxKeyValue = 0;
    this.minKeyValue = 0;
    entryCount = 0;
  }

  /**
   * Get the value for the key.
   *
   * @param key the int to use as a key
   * @return the object, or null if the key was not found
   * @see java.util.Hashtable#get(Object)
   */
  public final T get( final int key ){
    // The range test rejects keys outside [minKey, maxKey] without probing.
    if( key < minKeyValue || key > maxKeyValue ) return null;
    final int hash = Math.abs(key);
    int index = hash % keys.length;
    for( int i = 0; i < keys.length; i++ ){
      Object value = values[index];
      if( value == null )
        return null;
      if( keys[index] == key ){
        // A removed slot that still carries this key means the key was removed.
        return value == removedMarker ? null : (T)value;
      }
      index = (index + 1) % keys.length;
    }
    return null;
  }

  /**
   * Get the values for the keys from 0 up to {@link #maxKey()} as array.
   * 
   * @param arrayType the component type of the array. This has to be of the same or a base type of the values.
   * 
   * @return the values of the map as array, null for keys without value; null if the map is empty
   */
  public final Object[] getArray( Class arrayType ){
    return getArray( arrayType, 0 );
  }

  /**
   * Get the values for the keys from the provided one up to {@link #maxKey()} as array.
   *
   * @param arrayType the component type of the array. This has to be of the same or a base type of the values.
   * @param firstIndex the start index
   * 
   * @return the values of the map as array, null for keys without value; null if the map is empty
   */
  public final Object[] getArray( Class arrayType, int firstIndex ){
    return getArray( arrayType, firstIndex, maxKey() );
  }

  /**
   * Get the values for the keys in the provided range as array.
   *
   * @param arrayType the component type of the array. This has to be of the same or a base type of the values.
   * @param firstIndex the start index
   * @param lastIndex the end index - inclusive index
   * 
   * @return the values of the map as array, null for keys without value; null if the map is empty
   */
  public final Object[] getArray( Class arrayType, int firstIndex, int lastIndex ){
    if( firstIndex > lastIndex ){
      throw new IllegalArgumentException( firstIndex+" > "+lastIndex );
    }
    if( isEmpty() ){
      return null;
    }
    // The result has lastIndex - firstIndex + 1 slots. For example, 2..5 gives 4 slots.
    // Array.newInstance fails if arrayType cannot hold the values.
    Object[] result = (Object[])Array.newInstance( arrayType, lastIndex-firstIndex+1 );
    int index = 0;
    for( int i = firstIndex; i <= lastIndex; i++ ){
      result[index++] = get( i );
    }
    return result;
  }

  /**
   * <code>true</code>, if this map not contains an entry.
   *
   * @return <code>true</code>, if this map not contains an entry
   */
  public final boolean isEmpty(){
    return entryCount == 0;
  }

  /**
   * Both bounds start at 0 and widen on put. With only key 5 stored, minKey is 0 until a removal
   * triggers a full recount.
   */
  int maxKeyValue;

  int minKeyValue;

  /**
   * Get the upper bound of the stored keys. Removing the highest key recomputes this value.
   *
   * @return the upper bound of the keys or 0 if none
   */
  public final int maxKey(){
    return this.maxKeyValue;
  }

  /**
   * Get the lower bound of the stored keys. Removing the lowest key recomputes this value.
   *
   * @return the lower bound of the keys or 0 if none
   */
  public final int minKey(){
    return this.minKeyValue;
  }

  /**
   * Add a unique key and object.
   * 
   * @param key the key assigned to obj
   * @param obj the object to store
   * @return the object that where stored with the key before
   */
  public final T put( final int key, final T obj ){
    if( obj == null ) throw new IllegalArgumentException( "null not allowed, use remove" );
    // Only live entries are counted. With the defaults, (int)(0.75 * 15) = 11, so the 12th put
    // rehashes to 31 slots.
    if( entryCount >= (int)(loadFactor*keys.length) ){
      rehash();
    }
    // create key and index
    final int hash = Math.abs(key);
    int index = hash % keys.length;
    if( key < minKeyValue ){
      minKeyValue = key;
    }
    if( key > maxKeyValue ){
      maxKeyValue = key;
    }
    int freeIndex = -1;
    for( int i = 0; i < keys.length; i++ ){
      final Object value = values[index];
      // The first removed slot on the probe path, or else the free slot that ends it, is reused.
      if( value == null ){
        if( freeIndex >= 0 ) index = freeIndex;
        keys[index] = key;
        values[index] = obj;
        entryCount++;
        return null;
      }

      if( value == removedMarker ){
        if( freeIndex < 0 ) freeIndex = index;
      }else if( keys[index] == key ){
        Object temp = value;
        values[index] = obj;
        return (T)temp;
      }

      index = (index + 1) % keys.length;
    }
    if( freeIndex >= 0 ){
      keys[freeIndex] = key;
      values[freeIndex] = obj;
      entryCount++;
      return null;
    }
    // This is reached only when every slot holds another live key.
    throw new IllegalStateException();
  }
  
  /**
   * Puts all elements of the parameter in this map.
   * 
   * @param map the map with the keys and values to add to this map.
   */
  public void put(IntObjectMap map){
    putAllEntries(map.keys, map.values);
  }

  private final void updateMinMaxKeys(){
    if( entryCount == 0){
      this.maxKeyValue = 0;
      this.minKeyValue = 0;
    }else{
      boolean first = true;
      // This is a full scan over all slots. It runs only when the current minimum or maximum key
      // is removed.
      for( int i = 0; i < keys.length; i++ ){
        final int k = keys[i];
        final Object value = values[i];
        if( value != null && value != removedMarker ){
          if( first ){
            first = false;
            this.maxKeyValue = k;
            this.minKeyValue = k;
          }else{
            if( k < minKeyValue ){
              minKeyValue = k;
            }
            if( k > maxKeyValue ){
              maxKeyValue = k;
            }
          }
        }
      }
    }
  }

  /**
   * Make a larger hashtable, and rehash all the elements into it. Will be called as needed by
   * the Put method
   */
  private final void rehash(){
    int[] oldk = keys;
    Object[] oldv = values;
    // For example, 15 becomes (30 | 15) = 31, then 63. The key bounds stay valid because the same
    // entries are reinserted.
    int newCapacity = (keys.length*2)|15;
    // The count is reset because putAllEntries counts every entry again through put.
    entryCount = 0;
    keys = new int[newCapacity];
    values = new Object[newCapacity];

    putAllEntries( oldk, oldv );
  }

  /**
   * Remove an entry.
   * 
   * @param key the key to find the entry
   * @return the current value or null if not found
   * @see java.util.Hashtable#remove(Object)
   */
  public final T remove( final int key ){
    if( key < minKeyValue || key > maxKeyValue ) return null;
    final int hash = Math.abs(key);
    int index = hash % keys.length;
    for( int i = 0; i < keys.length; i++ ){
      final Object oldval = values[index];
      if( oldval == null ){
        return null;
      }
      if( keys[index] == key && oldval != removedMarker ){
        final int index2 = (index + 1) % keys.length;
        // If the next slot is empty, no probe chain continues through this one, so it can be
        // freed. Otherwise a marker keeps later entries reachable.
        values[index] = values[index2] == null ? null : removedMarker;
        entryCount--;
        if( key == minKeyValue || key == maxKeyValue ){
          updateMinMaxKeys();
        }
        return oldval == removedMarker ? null : (T)oldval;
      }
      index = (index + 1) % keys.length;
    }
    return null;
  }

  /**
   * @see java.util.Hashtable#toString()
   */
  @Override
  public final String toString(){
    StringBuffer result = new StringBuffer();
    result.append( "[" );
    boolean first = true;
    // Entries appear in slot order, not key order.
    for( int i = 0; i < keys.length; i++ ){
      final Object value = values[i];
      if( value != null && value != removedMarker ){
        if( first ){
          first = false;
        }else{
          result.append( ",\n" );
        }
        result.append( keys[i] ).append( '=' ).append( value );
      }
    }
    result.append( "]" );
    return result.toString();
  }

  /**
   * Save the content of the hash table.
   * 
   * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
   */
  @Override
  public final void writeExternal( ObjectOutput out ) throws java.io.IOException{
    // Stream format: the float load factor, the int entry count, then count pairs of an int key
    // and an object.
    out.writeFloat( loadFactor );
    out.writeInt( entryCount );
    for( int i = 0; i < keys.length; i++ ){
      final int k = keys[i];
      final Object value = values[i];
      if( value != null && value != removedMarker ){
        out.writeInt( k );
        out.writeObject( value );
      }
    }
  }

  /**
   * Restore the content of the hash table.
   *
   * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
   */
  @Override
  public final void readExternal( ObjectInput in ) throws java.io.IOException, ClassNotFoundException{
    loadFactor = in.readFloat();
    int count = in.readInt();
    // The table is sized so that count entries fit under the load factor. For example, 100 / 0.75
    // = 133, and 133 | 15 = 143.
    int newSize = (int)(count / loadFactor);
    newSize |= 15;
    this.keys = new int[newSize];
    this.values = new Object[newSize];
    for( int i = 0; i < count; i++ ){
      put( in.readInt(), (T)in.readObject() );
    }
  }

  /**
   * Number of values stored.
   * 
   * @return the number of values
   */
  public final int size(){
    return entryCount;
  }

  /**
   * Get the keys in the map. This are all keys, not only those with values.
   * Order is undefined.
   *
   * @return the keys including keys without value
   */
  public final int[] getKeys(){
    // This returns the live internal array. Free and removed slots still hold old keys or 0, and
    // writing into the array changes the map.
    return keys;
  }

  /**
   * Returns <code>true</code>, if the map contains an entry for the key.
   *
   * @param id the index key to check
   * @return <code>true</code>, if the map contains an entry for the key
   */
  public boolean containsKey(int id){
    if( id < minKeyValue || id > maxKeyValue ) return false;
    final int hash = Math.abs(id);
    int index = hash % keys.length;
    for( int i = 0; i < keys.length; i++ ){
      Object value = values[index];
      // As in get, an empty slot ends the probe.
      if( value == null )
        return false;
      if( keys[index] == id ){
        return value != removedMarker;
      }
      index = (index + 1) % keys.length;
    }
    return false;
  }
}
