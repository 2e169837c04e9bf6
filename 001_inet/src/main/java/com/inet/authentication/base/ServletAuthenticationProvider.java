/*
 * Offers the servlet container's own authentication as a login. A processor is built only around a
 * request whose user principal the container has already set, and the description states no Basic
 * support. The display name comes from the shared message bundle under the key provider.system.
 */
package com.inet.authentication.base;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.SystemAuthenticationProvider;
import com.inet.http.servlet.SessionStore;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The login "system" of the servlet container: the user principal that the container has authenticated.
 */
public class ServletAuthenticationProvider implements SystemAuthenticationProvider
{
    /**
     * The name of this login.
     */
    public static final String NAME = "system";

    @Override
    public @Nonnull String name()
    {
        return NAME;
    }

    @Override
    public int getPriority()
    {
        return 50;
    }

    @Override
    public @Nonnull LoginProcessor create( @Nonnull AuthenticationDescription description )
    {
        // Takes the request bound to the current thread, not one passed in, so this must run while
        // a request is being handled.
        return new ServletLoginProcessor( SessionStore.getHttpServletRequest() );
    }

    @Override
    public @Nullable LoginProcessor createLoginProcessor( @Nonnull AuthenticationDescription description, @Nullable String authorization,
                                                          HttpServletRequest request, boolean isApplication )
    {
        // Null when the container has not authenticated the request, so this login never handles
        // an anonymous one.
        return request.getUserPrincipal() != null ? new ServletLoginProcessor( request ) : null;
    }

    @Override
    public @Nonnull String getDisplayName( @Nullable Map<String, String> settings )
    {
        return LoginApiAccessor.I18N.getMsg( "provider.system" );
    }

    @Override
    public @Nullable AuthenticationDescription getAuthenticationDescription( @Nonnull Map<String, String> settings, boolean isApplication,
                                                                             boolean isProxy )
    {
        return new AuthenticationDescription( this, settings, NAME, AuthenticationDescription.BasicSupport.No );
    }
}
