/*
 * Enum with the single constant Zero, whose check accepts only a count of exactly 0, so a member
 * with one or more membership types, or a negative count, is rejected.
 */
package com.inet.usersandgroups.api.groups;

/**
 * How many membership types a member of a group may hold.
 *
 * @see UserGroupMembership
 */
public enum MemberToTypeCardinality
{
    /**
     * The members hold no membership type.
     */
    Zero;

    /**
     * Checks whether a member may hold the given number of membership types.
     *
     * @param count the number of membership types of a member
     * @return true if the number is acceptable
     */
    public boolean isAcceptableNumberOfTypes( int count )
    {
        return count == 0;
    }
}
