package com.inet.lib.list;

import java.io.Serializable;

/**
 * A map from int keys to String values, backed by an {@link IntObjectMap}.
 */
public final class IntStringMap implements Serializable {

    /**
     * The raw type holds values untyped. Only put adds entries and it takes a String, so the casts
     * in get and remove hold.
     */
    private IntObjectMap map = new IntObjectMap<String>();

    /**
     * Put an object in the map.
     * 
     * @param key the key
     * @param object the object to put in the map
     * @return the previous object
     */
    public final String put( int key, String object ) {
        return (String)map.put( key, object );
    }

    /**
     * Get an object
     * 
     * @param key the key
     * @return the mapped object
     */
    public final String get( int key ) {
        // Returns null when the key has no entry.
        String r = (String)map.get( key );
        if( r == null ) {
            return null;
        }
        return r;
    }

    /**
     * Remove an object from the map.
     * 
     * @param key the key
     * @return the removed object
     */
    public final String remove( int key ) {
        String r = (String)map.remove( key );
        if( r == null ) {
            return null;
        }
        return r;
    }
}
