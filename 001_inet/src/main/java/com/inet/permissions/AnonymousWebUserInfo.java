/*
 * Represents an anonymous web user whose name is fixed when it is built; it reports itself as a
 * guest and belongs to no role.
 */
package com.inet.permissions;

import com.inet.authentication.base.AbstractWebUserInfo;

/**
 * Anonymous user
 */
public class AnonymousWebUserInfo extends AbstractWebUserInfo
{
    private final String userName;

    /**
     * @param username the name of the anonymous user
     */
    public AnonymousWebUserInfo( String username )
    {
        userName = username;
    }

    @Override
    public String getWebUserName()
    {
        return userName;
    }

    @Override
    public boolean isWebUserInRole( String role )
    {
        // Every role check returns false, whatever role is asked for.
        return false;
    }

    @Override
    public boolean isGuest()
    {
        return true;
    }

}
