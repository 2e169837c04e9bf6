package com.inet.permissions.legacy;

import java.io.Serializable;

@Deprecated()
public class PermissionHolder implements Serializable, Comparable<PermissionHolder>
{
    /**
     * TYPE
     */
    public enum TYPE {
        USER, ROLE
    }

    private String name;

    private TYPE type;

    private String key;

    private PermissionHolder()
    {
    }

    /**
     * Simple internal storage class for permissions, keeps name and role to
     * identify the permissions and implements equals and hash for use within
     * Collections.
     * @param name
     * @param type
     */
    public PermissionHolder(String name, TYPE type)
    {
        this.name = name;
        this.type = type;
        // The key turns backslashes into forward slashes and lowercases the name, so
        // "Domain\Alice" and "domain/alice" are the same holder. equals, hashCode and compareTo
        // use only key and type, never name. A null name throws here.
        this.key = name.replaceAll("\\\\", "/").toLowerCase();
    }

    /**
     * The name.
     * @return The name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * The type.
     * @return The type.
     */
    public TYPE getType()
    {
        return type;
    }

    @Override
    public boolean equals( Object object )
    {
        if( object instanceof PermissionHolder )
        {
            PermissionHolder other = (PermissionHolder)object;
            return other.getType() == getType() && key.equals( other.key );
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        return key.hashCode() + type.hashCode();
    }

    @Override
    public int compareTo( PermissionHolder arg0 )
    {
        if( type == arg0.type )
        {
            return key.compareTo( arg0.key );
        }
        else
        {
            // Holders of different types sort users before roles, then by key within a type.
            return type == TYPE.USER ? -1 : 1;
        }
    }

    @Override
    public String toString()
    {
        return type + " " + name;
    }
}
