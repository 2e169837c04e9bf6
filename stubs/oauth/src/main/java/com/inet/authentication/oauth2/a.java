/*
 * Stand-in for the login provider of the OAuth login host (plugin "oauth2"), which is not part of this tree. Its
 * name is the host's own.
 */
package com.inet.authentication.oauth2;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginProcessor;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The OAuth login provider. Only its descriptions are made here; the login itself, with the redirects to the OAuth
 * server, is not part of this stand-in.
 */
public class a implements AuthenticationProvider
{
    @Override
    public @Nonnull String name()
    {
        return "oauth2";
    }

    @Override
    public int getPriority()
    {
        return 500;
    }

    /**
     * The login is not part of this stand-in.
     *
     * @return always <code>null</code>
     */
    @Override
    public LoginProcessor create( @Nonnull AuthenticationDescription description )
    {
        return null;
    }

    /**
     * An OAuth login needs the login page of its server, so a request alone never makes one.
     *
     * @return always <code>null</code>
     */
    @Override
    public @Nullable LoginProcessor createLoginProcessor( @Nonnull AuthenticationDescription description, @Nullable String authorization,
                                                          HttpServletRequest request, boolean isApplication )
    {
        return null;
    }

    @Override
    public @Nonnull String getDisplayName( @Nullable Map<String, String> settings )
    {
        return "OAuth";
    }

    /**
     * The description of a login with the settings of one login type; it needs the login page of the OAuth server.
     */
    @Override
    public @Nullable AuthenticationDescription getAuthenticationDescription( @Nonnull Map<String, String> settings, boolean isApplication,
                                                                             boolean isProxy )
    {
        return new AuthenticationDescription( this, settings, name(), AuthenticationDescription.BasicSupport.No );
    }
}
