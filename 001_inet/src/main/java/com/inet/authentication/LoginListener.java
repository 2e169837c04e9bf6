package com.inet.authentication;

import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import javax.annotation.Nonnull;

/**
 * Extension that is informed about logins.
 */
public interface LoginListener
{
    /**
     * A user has logged in.
     *
     * @param userAccount the account of the user
     * @param loginProcessor the login
     */
    void userLoggedIn( @Nonnull UserAccount userAccount, @Nonnull LoginProcessor loginProcessor );

    /**
     * A user has logged out.
     *
     * @param userAccount the account of the user
     */
    default void userLoggedOut( @Nonnull UserAccount userAccount )
    {
        // nothing
    }

    /**
     * A login with the credentials of a request has failed.
     *
     * @param userName the user name of the credentials
     * @param request the request
     * @param response the response
     */
    default void userLoginFailed( @Nonnull String userName, HttpServletRequest request, HttpServletResponse response )
    {
        // nothing
    }
}
