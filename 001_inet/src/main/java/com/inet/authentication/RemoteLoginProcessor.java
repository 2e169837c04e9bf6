/*
 * Base class of logins driven by credentials that arrive with the request. requestLoginData sends
 * a challenge when no credentials are present, and transferClientLoginData reads them, possibly
 * over several requests of a handshake. Success shows only as a non-null login ID.
 */
package com.inet.authentication;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * A login whose credentials the client sends with the requests, for example in the "Authorization" header.
 */
@SuppressWarnings( "serial" )
public abstract class RemoteLoginProcessor extends LoginProcessor
{
    /**
     * Create a login processor.
     *
     * @param description the description of the login
     */
    protected RemoteLoginProcessor( AuthenticationDescription description )
    {
        // Hands the description to LoginProcessor, which keeps it and takes the login source from
        // its name.
        super( description );
    }

    /**
     * Ask the client for credentials, for example with a 401 response and a "WWW-Authenticate" header.
     *
     * @param request the current request
     * @param response the response to send the challenge
     */
    public abstract void requestLoginData( HttpServletRequest request, HttpServletResponse response );

    /**
     * Take over the credentials of the request. The login succeeded if {@link #getLoginID()} is set afterwards.
     *
     * @param request the current request
     * @param response the response for a next step of a handshake
     * @return false if the response was used for a next step of a handshake and the request must not go on
     */
    public abstract boolean transferClientLoginData( HttpServletRequest request, HttpServletResponse response );
}
