package com.inet.authentication.base;

/**
 * Settings for the login of {@link WebUserInfoFactory}.
 */
public interface LoginSettings
{
    /**
     * Whether users must log in.
     *
     * @return true if the authentication is activated
     */
    boolean isAuthenticationActivated();

    /**
     * Whether a failed login is delayed.
     *
     * @return true to delay failed logins
     */
    boolean isLoginDelay();
}
