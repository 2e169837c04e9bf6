package com.inet.permissions;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.usersandgroups.api.user.UserAccountType;

import javax.annotation.Nonnull;

/**
 * Login processor for anonymous guest accounts.
 */
public class AnonymousLoginProcessor extends LoginProcessor
{

    public AnonymousLoginProcessor()
    {
        // Created directly by AnonymousServlet, because GuestAuthenticationProvider's create
        // methods always return null.
        super( null );
    }

    /**
     * @see LoginManager#getGuestAccountName()
     * @see com.inet.authentication.LoginProcessor#getLoginID()
     */
    @Override
    public String getLoginID()
    {
        // Every anonymous session logs in under the single guest account name.
        return LoginManager.getGuestAccountName();
    }

    /**
     * @see com.inet.authentication.LoginProcessor#supportsRoles()
     */
    @Override
    public boolean supportsRoles()
    {
        // Without roles, every role check for a guest fails.
        return false;
    }

    /**
     * @see com.inet.authentication.LoginProcessor#isWebUserInRole(java.lang.String)
     */
    @Override
    public boolean isWebUserInRole( String role )
    {
        return false;
    }

    /**
     * @return {@link UserAccountType#Guest}
     * @see com.inet.authentication.LoginProcessor#getUserAccountType()
     */
    @Override
    public UserAccountType getUserAccountType()
    {
        return UserAccountType.Guest;
    }

    /**
     * @see com.inet.authentication.LoginProcessor#getLoginSource()
     */
    @Override
    public @Nonnull String getLoginSource()
    {
        return "guest";
    }

    /**
     * Creating a user account for the guest is supported.
     *
     * @see com.inet.authentication.LoginProcessor#isCreateUserAccountSupported()
     */
    @Override
    protected boolean isCreateUserAccountSupported()
    {
        // AnonymousServlet calls LoginManager.initUserAccount right after installing this
        // processor.
        return true;
    }
}
