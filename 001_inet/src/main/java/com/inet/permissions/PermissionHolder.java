package com.inet.permissions;

import java.io.Serializable;

/**
 * Class for identifying a user in a case insensitive way.
 */
public class PermissionHolder implements Serializable, Comparable<PermissionHolder>
{

    /**
     * Types of users.
     */
    public static enum TYPE {
        /** A user*/
        USER,

        /** A role*/
        ROLE;
    }

    private String name;

    private TYPE type;

    private String normalizedName;

    /**
     * Leaves every field null, so equals, hashCode and compareTo would throw on such an instance.
     */
    @SuppressWarnings("unused")
    private PermissionHolder()
    {
    }

    /**
     * Normalizing the given user name by using only "/" and lowercase for comparing.
     *
     * @param name the name of the user
     * @param userOrRole the type
     */
    public PermissionHolder( String name, TYPE userOrRole )
    {
        this.name = name;
        this.type = userOrRole;
        // Backslashes become slashes and letters become lowercase, so "Domain\User" and
        // "domain/user" are equal. A null name throws here.
        this.normalizedName = name.replaceAll( "\\\\", "/" ).toLowerCase();
    }

    /**
     * Getting the name
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Getting the type
     * @return the type
     */
    public PermissionHolder.TYPE getType()
    {
        return type;
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof PermissionHolder && ( (PermissionHolder)obj ).getType() == getType()
            && normalizedName.equals( ( (PermissionHolder)obj ).normalizedName );
    }

    /**
     * Uses the same two parts as equals, type and normalized name, never the original spelling.
     */
    @Override
    public int hashCode()
    {
        return normalizedName.hashCode() + type.hashCode();
    }

    /**
     * Users sort before roles. Within one type the order follows the normalized name.
     */
    @Override
    public int compareTo( PermissionHolder o )
    {
        if( type == o.type )
        {
            return normalizedName.compareTo( o.normalizedName );
        }
        else if( type == TYPE.USER )
        {
            return -1;
        }
        return 1;
    }

    @Override
    public String toString()
    {
        return type + " " + name;
    }

}
