/*
 * Adds a sort id to a key and label so parts of the configuration structure can be ordered, lower
 * ids first and the key breaking ties.
 */
package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * A {@link LocalizedKey} with a sort id, which orders the parts of the configuration structure.
 */
@JsonData
public abstract class SortID extends LocalizedKey implements Comparable<SortID>
{

    private int sortid;

    /**
     * Create a new instance
     *
     * @param sortid the position, lower ids come first
     * @param key the key
     * @param name the display name
     */
    public SortID( int sortid, String key, String name )
    {
        super( key, name );
        this.sortid = sortid;
    }

    /**
     * Orders by the sort id, then by the key.
     *
     * @param other the other part
     * @return the order
     */
    @Override
    public int compareTo( @Nonnull SortID other )
    {
        int result = Integer.compare( sortid, other.sortid );
        if( result == 0 )
        {
            // String.valueOf makes a null key compare as the text "null". For example, id 100 with
            // key "b" and id 100 with key "a" put "a" first, while id 50 with key "z" comes before
            // both.
            result = String.valueOf( getKey() ).compareTo( String.valueOf( other.getKey() ) );
        }
        return result;
    }
}
