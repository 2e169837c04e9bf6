/*
 * Hands every call of the RemoteWebUserInfo interface on to the info it wraps. Its answers about
 * name, roles, guest and administrator state, and its login handling, are exactly those of the
 * wrapped session info. It keeps no state of its own besides that reference.
 */
package com.inet.authentication.base;

import com.inet.authentication.RemoteWebUserInfo;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Properties;

/**
 * The {@link RemoteWebUserInfo} of a session as it is handed to the current thread.
 */
public class WrappedRemoteWebUserInfo extends AbstractWebUserInfo implements RemoteWebUserInfo
{
    /**
     * Set once and never replaced; a null here would make every method throw a
     * NullPointerException.
     */
    private final RemoteWebUserInfo info;

    /**
     * Wrap the info of a session.
     *
     * @param info the info
     */
    public WrappedRemoteWebUserInfo( RemoteWebUserInfo info )
    {
        this.info = info;
    }

    @Override
    public String getWebUserName()
    {
        return info.getWebUserName();
    }

    @Override
    public boolean isWebUserInRole( String webUserRole )
    {
        return info.isWebUserInRole( webUserRole );
    }

    @Override
    public boolean isGuest()
    {
        return info.isGuest();
    }

    @Override
    public void requestLoginData( HttpServletRequest request, HttpServletResponse response, Properties statusProperties )
    {
        // Writes nothing itself; the wrapped info decides how login data is requested on the
        // response.
        info.requestLoginData( request, response, statusProperties );
    }

    @Override
    public boolean transferAuthorizationHeader( HttpServletRequest request, HttpServletResponse response )
    {
        return info.transferAuthorizationHeader( request, response );
    }

    @Override
    public void setLoginDelay( boolean loginDelay )
    {
        info.setLoginDelay( loginDelay );
    }

    @Override
    public boolean isSystemAdministrator()
    {
        return info.isSystemAdministrator();
    }
}
