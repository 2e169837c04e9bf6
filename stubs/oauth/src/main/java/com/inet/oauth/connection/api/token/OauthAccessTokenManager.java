/*
 * Stand-in for the token manager of the OAuth connection host, which is not part of this tree.
 */
package com.inet.oauth.connection.api.token;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;

import javax.annotation.Nonnull;

/**
 * The tokens of the OAuth connection; here only the URL that the OAuth servers send their answers to.
 */
public class OauthAccessTokenManager
{
    private static final ConfigValue<String> SERVER_URL = new ConfigValue<>( ConfigKey.SERVER_URL );

    /**
     * Returns the redirect URL of the OAuth connection, below the configured server URL.
     *
     * @return the URL
     */
    @Nonnull
    public static String getRedirectUrl()
    {
        String url = SERVER_URL.get();
        if( url.endsWith( "/" ) )
        {
            url = url.substring( 0, url.length() - 1 );
        }
        return url + "/oauth/redirect";
    }
}
