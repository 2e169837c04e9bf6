package com.inet.search.command;

import java.util.Objects;

/**
 * A Search ID is a unique id inside an IndexSearchEngine that access a result set from an search.
 */
public class SearchID
{

    private final Object id;

    private final long timestamp;

    /**
     * Create a new ID.
     *
     * @param id unique id
     */
    public SearchID( Object id )
    {
        // The last-usage time defaults to the moment of creation.
        this( id, System.currentTimeMillis() );
    }

    /**
     * Create a new ID.
     *
     * @param id unique id
     * @param timestamp last usage time
     */
    public SearchID( Object id, long timestamp )
    {
        // Equality and hashing use only the id, so two IDs that differ only in timestamp are equal
        // and can replace each other as map keys.
        Objects.requireNonNull( id );
        this.id = id;
        this.timestamp = timestamp;
    }

    /**
     * Get the timestamp of last access time.
     *
     * @return last time
     */
    public long getTimestamp()
    {
        return timestamp;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj == null || obj.getClass() != getClass() )
        {
            return false;
        }
        return id.equals( ((SearchID)obj).id );
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

}
