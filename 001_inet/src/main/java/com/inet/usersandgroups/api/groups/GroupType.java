/*
 * Value object for a group type name. Instances come only from of, which rejects null and empty
 * names. Two instances are equal when their names are equal, with hashCode to match, so they work
 * as map or set keys.
 */
package com.inet.usersandgroups.api.groups;

import javax.annotation.Nonnull;

/**
 * The type of a user group, identified by its name. The behaviour of the groups of a type is given by the
 * {@link GroupTypeDef} registered for it.
 */
public class GroupType
{

    private final String name;

    private GroupType( String name )
    {
        this.name = name;
    }

    /**
     * Returns the group type with the given name.
     *
     * @param name the name of the type
     * @return the group type
     * @throws IllegalArgumentException if the name is null or empty
     */
    @Nonnull
    public static GroupType of( String name )
    {
        if( name == null || name.isEmpty() )
        {
            throw new IllegalArgumentException( "name of group type must not be null or empty" );
        }
        // Every call creates a new instance, so types must be compared with equals, not ==.
        return new GroupType( name );
    }

    /**
     * @return the name of the type
     */
    @Nonnull
    public String getName()
    {
        return name;
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        // Case-sensitive comparison; instanceof also makes null unequal.
        return obj instanceof GroupType && name.equals( ((GroupType)obj).name );
    }

    @Override
    public String toString()
    {
        return name;
    }
}
