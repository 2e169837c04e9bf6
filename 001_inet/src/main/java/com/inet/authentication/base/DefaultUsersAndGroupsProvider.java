/*
 * Offers one static helper that creates the user manager account for a name that has logged in
 * with the system login.
 */
package com.inet.authentication.base;

import com.inet.usersandgroups.api.user.UserAccountScope;

import javax.annotation.Nonnull;

/**
 * Adds the users of the older login interface to the user manager.
 */
public class DefaultUsersAndGroupsProvider
{
    private DefaultUsersAndGroupsProvider()
    {
        // util class
    }

    /**
     * Create the user account of a user who has logged in with the system login, if it does not exist yet.
     *
     * @param userName the login name
     */
    public static void addUser( @Nonnull String userName )
    {
        // The scope returned by createUser is closed at once, because nothing else runs within it.
        UserAccountScope.createUser( userName ).close();
    }
}
