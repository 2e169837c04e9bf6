/*
 * Stand-in for the OpenID login of the OAuth login host (plugin "oauth2"), which is not part of this tree. Its name is
 * the host's own. The host asks the OpenID server for its endpoints; this stand-in makes no request.
 */
package com.inet.authentication.oauth2.internal;

import com.inet.authentication.AuthenticationDescription;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The login with an OpenID server at the base URL of the settings.
 */
public class g
{
    /**
     * Returns the URL that starts the login at the OpenID server: its authorize endpoint below the base URL
     * "openid.baseurl" with the client id "client_id" of the settings.
     *
     * @param description the description with the settings of the login
     * @return the URL
     * @throws URISyntaxException if the base URL is no URL
     * @throws IllegalArgumentException if the base URL is no HTTP URL with a host or the client id is missing
     */
    @Nonnull
    public String getAuthenticationURL( @Nonnull AuthenticationDescription description ) throws URISyntaxException
    {
        Map<String, String> settings = description.getSettings();
        String baseUrl = String.valueOf( settings.get( "openid.baseurl" ) ).trim();
        String clientId = settings.get( "client_id" );
        URI uri = new URI( baseUrl );
        if( !("https".equalsIgnoreCase( uri.getScheme() ) || "http".equalsIgnoreCase( uri.getScheme() )) || uri.getHost() == null )
        {
            throw new IllegalArgumentException( "No HTTP URL of an OpenID server: " + baseUrl );
        }
        if( clientId == null || clientId.isBlank() )
        {
            throw new IllegalArgumentException( "No client id" );
        }
        return (baseUrl.endsWith( "/" ) ? baseUrl : baseUrl + '/') + "authorize?response_type=code&scope=openid&client_id="
                        + URLEncoder.encode( clientId.trim(), StandardCharsets.UTF_8 );
    }
}
