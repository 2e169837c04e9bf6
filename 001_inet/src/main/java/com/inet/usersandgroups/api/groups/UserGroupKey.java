/*
 * Value object pairing a group name with a non-null group type; instances come only from of, which
 * rejects null or blank names and a null type. equals and hashCode both treat the name
 * case-insensitively, keeping them consistent, while getName and toString keep the name in its
 * original case. PredefinedUserGroup and UserGroupInfo use it to expose name and type together.
 */
package com.inet.usersandgroups.api.groups;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Identifies a group by its name and type. The name is compared ignoring case, so a group "Sales" and a group "SALES"
 * of the same type have the same key.
 */
public class UserGroupKey
{

    private final String name;

    private final GroupType type;

    private UserGroupKey( String name, GroupType type )
    {
        this.name = name;
        this.type = type;
    }

    /**
     * Creates a key.
     *
     * @param name the name of the group
     * @param type the type of the group
     * @return the key
     * @throws IllegalArgumentException if the name is not valid or the type is null
     * @see #isValidGroupName(String)
     */
    @Nonnull
    public static UserGroupKey of( String name, GroupType type )
    {
        if( !isValidGroupName( name ) )
        {
            throw new IllegalArgumentException( "invalid group name: \"" + name + "\"" );
        }
        if( type == null )
        {
            throw new IllegalArgumentException( "group type must not be null" );
        }
        return new UserGroupKey( name, type );
    }

    /**
     * Checks whether the given name can be the name of a group.
     *
     * @param name the name to check
     * @return true if the name is neither null nor blank
     */
    public static boolean isValidGroupName( @Nullable String name )
    {
        // String.trim strips leading and trailing characters up to U+0020, so a name of only
        // spaces or tabs is rejected, while " a " is accepted and kept untrimmed.
        return name != null && !name.trim().isEmpty();
    }

    /**
     * @return the name of the group
     */
    @Nonnull
    public String getName()
    {
        return name;
    }

    /**
     * @return the type of the group
     */
    @Nonnull
    public GroupType getType()
    {
        return type;
    }

    @Override
    public int hashCode()
    {
        // The name is lowered with Locale.ROOT so that names equal under equalsIgnoreCase, like
        // "Sales" and "SALES", give the same hash, as the equals contract requires.
        return name.toLowerCase( Locale.ROOT ).hashCode() * 31 + type.hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof UserGroupKey) )
        {
            return false;
        }
        UserGroupKey other = (UserGroupKey)obj;
        // The type must be equal, so the same name under two different types gives two different
        // keys.
        return type.equals( other.type ) && name.equalsIgnoreCase( other.name );
    }

    @Override
    public String toString()
    {
        // Example: a type whose getName returns "t" and the name "Sales" give "t:Sales".
        return type.getName() + ':' + name;
    }
}
