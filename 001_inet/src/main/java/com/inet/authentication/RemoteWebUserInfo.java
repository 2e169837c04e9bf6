package com.inet.authentication;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Properties;

/**
 * A {@link WebUserInfo} whose credentials the client sends in the "Authorization" header.
 */
public interface RemoteWebUserInfo extends WebUserInfo
{
    /**
     * Ask the client for credentials.
     *
     * @param request the current request
     * @param response the response to send the challenge
     * @param statusProperties properties about the state of the login, can be null
     */
    void requestLoginData( HttpServletRequest request, HttpServletResponse response, Properties statusProperties );

    /**
     * Take over the "Authorization" header of the request.
     *
     * @param request the current request
     * @param response the response for a next step of a handshake
     * @return false if the header was not accepted
     */
    boolean transferAuthorizationHeader( HttpServletRequest request, HttpServletResponse response );

    /**
     * Whether a failed login is delayed.
     *
     * @param loginDelay true to delay failed logins
     */
    void setLoginDelay( boolean loginDelay );

    /**
     * Whether the user is the system administrator, who does not get an account of the user manager.
     *
     * @return true for the system administrator
     */
    boolean isSystemAdministrator();
}
