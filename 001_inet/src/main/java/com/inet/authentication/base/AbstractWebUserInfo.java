package com.inet.authentication.base;

import com.inet.authentication.WebUserInfo;

/**
 * Base of a {@link WebUserInfo} of a user who is not a guest.
 */
public abstract class AbstractWebUserInfo implements WebUserInfo
{
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isGuest()
    {
        return false;
    }
}
