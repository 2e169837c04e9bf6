package com.inet.usersandgroups.user.persistence;

import com.inet.id.GUID;

/**
 * Generates a key for a persistence map. The key has a guid and a text.
 */
public class PersistenceKey2
{

    /**
     * Equality and hash code depend on both the guid and the text, and either may be null.
     */
    private final GUID guid;

    private final String text;

    private PersistenceKey2( GUID guid, String text )
    {
        this.guid = guid;
        this.text = text;
    }

    /**
     * create a new key
     *
     * @param guid provides GUID fields
     * @param text provides name of elements
     * @return a new PersistenceKey
     */
    public static PersistenceKey2 of( GUID guid, String text )
    {
        return new PersistenceKey2( guid, text );
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // A null field contributes 0. With both fields null the hash is 31 * (31 * 1 + 0) + 0 =
        // 961.
        result = prime * result + ( ( text == null ) ? 0 : text.hashCode() );
        result = prime * result + ( ( guid == null ) ? 0 : guid.hashCode() );
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        // Only instances of exactly this class can be equal.
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        PersistenceKey2 other = (PersistenceKey2)obj;
        // A null field equals only a null field.
        if( text == null )
        {
            if( other.text != null )
            {
                return false;
            }
        }
        else if( !text.equals( other.text ) )
        {
            return false;
        }
        if( guid == null )
        {
            if( other.guid != null )
            {
                return false;
            }
        }
        else if( !guid.equals( other.guid ) )
        {
            return false;
        }
        return true;
    }
}
