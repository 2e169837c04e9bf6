/*
 * Wraps a membership type key that is lowered with Locale.ROOT when constructed, so equality,
 * hashing and the string form all use the same lower case key and instances work as map keys or
 * set members.
 */
package com.inet.usersandgroups.api.groups;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * A kind of membership in a group, e.g. an owner. The {@link GroupTypeDef} of a group type gives the membership types
 * its groups allow. The key is kept in lower case, as the stored memberships are resolved by the lower case key.
 */
public class MembershipType
{

    private final String key;

    /**
     * @param key the key of the membership type, stored in lower case
     */
    public MembershipType( @Nonnull String key )
    {
        // Locale.ROOT keeps the lowering independent of the default locale, so "OWNER" and "Owner"
        // always give types equal to "owner".
        this.key = key.toLowerCase( Locale.ROOT );
    }

    /**
     * @return the key in lower case
     */
    @Nonnull
    public String getKey()
    {
        return key;
    }

    @Override
    public int hashCode()
    {
        return key.hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof MembershipType && key.equals( ((MembershipType)obj).key );
    }

    @Override
    public String toString()
    {
        return key;
    }
}
