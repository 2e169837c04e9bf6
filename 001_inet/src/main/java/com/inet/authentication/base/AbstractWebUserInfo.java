/*
 * Supplies the guest answer for WebUserInfo implementations: they report a user who is not a guest
 * unless they override isGuest.
 */
package com.inet.authentication.base;

import com.inet.authentication.WebUserInfo;

/**
 * Base of a {@link WebUserInfo}. The user is not a guest unless a subclass says so.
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
