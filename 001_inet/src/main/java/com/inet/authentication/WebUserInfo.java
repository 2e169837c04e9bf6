package com.inet.authentication;

/**
 * The user of a request in the older login interface of {@link com.inet.authentication.base.WebUserInfoFactory}.
 */
public interface WebUserInfo
{
    /**
     * The name of the user.
     *
     * @return the name or null if nobody is logged in
     */
    String getWebUserName();

    /**
     * Check a role of the user.
     *
     * @param webUserRole the role
     * @return true if the user has the role
     */
    boolean isWebUserInRole( String webUserRole );

    /**
     * Whether the user is a guest without login.
     *
     * @return true for a guest
     */
    boolean isGuest();
}
