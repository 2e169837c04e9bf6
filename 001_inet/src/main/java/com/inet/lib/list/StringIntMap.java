package com.inet.lib.list;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A map from String keys to int values with a configurable value for missing entries.
 */
public final class StringIntMap implements Serializable {

    private final int nullValue;

    /**
     * Constructor with -1 as nullValue.
     */
    public StringIntMap() {
        this( -1 );
    }

    /**
     * Constructor with given nullValue.
     * 
     * @param nullValue the null value of the map
     */
    public StringIntMap( int nullValue ) {
        this.nullValue = nullValue;
    }

    private Map map = new HashMap<String, Integer>();

    /**
     * Put an object in the map.
     * 
     * @param key the key
     * @param value another value as the default value
     * @return the previous object
     */
    public final int put( String key, int value ) {
        // get and remove return nullValue for a missing key, so a stored nullValue would look like
        // an absent entry.
        if( value == nullValue ) {
            throw new IllegalArgumentException( nullValue + " is defined as NULL value" );
        }
        Object r = map.put( key, value );
        if( r != null ) {
            return (Integer)r;
        }
        return nullValue;
    }

    /**
     * Put all values from another {@link StringIntMap}
     * 
     * @param map the map whose entries are copied
     */
    public final void putAll( StringIntMap map ) {
        // Copies the backing map directly and bypasses the check in put; those values were only
        // checked against the other map's nullValue.
        this.map.putAll( map.map );
    }

    /**
     * Get an object
     * 
     * @param key the key
     * @return the mapped object
     */
    public final int get( String key ) {
        Integer r = (Integer)map.get( key );
        if( r == null ) {
            return nullValue;
        }
        return r;
    }

    /**
     * Remove an object from the map.
     * 
     * @param key the key
     * @return the removed object
     */
    public final int remove( String key ) {
        Integer r = (Integer)map.remove( key );
        if( r == null ) {
            return nullValue;
        }
        return r;
    }

    /**
     * The array of all keys, ordered.
     */
    public final String[] keyArray() {
        // Sorted in natural String order, independent of hash order.
        String[] keys = (String[])map.keySet().toArray( new String[0] );
        Arrays.sort( keys );
        return keys;
    }
}
