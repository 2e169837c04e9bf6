/*
 * Lets an authentication provider accept only HTTP Basic logins. createLoginProcessor builds a
 * processor through create only when the scheme starts with "Basic " and the description allows
 * Basic. It then hands that processor the request's login data before returning it.
 * getAuthenticationDescription marks every description as Basic-only.
 */
package com.inet.authentication.base;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.RemoteLoginProcessor;
import com.inet.http.servlet.NopHttpServletResponse;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class for all {@link AuthenticationProvider AuthenticationProviders} which just implement a
 * {@link RemoteLoginProcessor}.
 * See {@link AuthenticationDescription.BasicSupport#Only}
 */
public abstract class BasicAuthenticationProvider implements AuthenticationProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable LoginProcessor createLoginProcessor( @Nonnull AuthenticationDescription description, @Nullable String scheme, HttpServletRequest request, boolean reloginRequested )
    {
        // A null scheme or BasicSupport.No skips straight to returning null.
        if( scheme != null && description.getBasicSupport() != AuthenticationDescription.BasicSupport.No )
        {
            if( scheme.startsWith( "Basic " ) )
            {
                // The cast throws ClassCastException unless create returns a RemoteLoginProcessor.
                RemoteLoginProcessor loginProcessor = (RemoteLoginProcessor)create( description );
                // A NopHttpServletResponse is passed in place of a real response, because this
                // method has none to write to.
                loginProcessor.transferClientLoginData( request, new NopHttpServletResponse() );
                return loginProcessor;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable AuthenticationDescription getAuthenticationDescription( @Nonnull Map<String, String> properties,
                                                                             boolean isPublicitySet,
                                                                             boolean activeSession )
    {
        // The properties are passed on, while isPublicitySet and activeSession are ignored.
        return new AuthenticationDescription( this, properties, name(), AuthenticationDescription.BasicSupport.Only );
    }
}
