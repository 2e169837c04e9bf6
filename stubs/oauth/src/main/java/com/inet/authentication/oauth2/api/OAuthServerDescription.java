/*
 * Stand-in for the login type extension of the OAuth login host (plugin "oauth2"), which is not part of this tree.
 */
package com.inet.authentication.oauth2.api;

import com.inet.plugin.ServerPluginManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A login type of the OAuth login, e.g. "azure" or "google", registered as extension.
 */
public class OAuthServerDescription
{
    /**
     * True if the OAuth connection, which can supply the client credentials of a login, is available. It is part of
     * this host.
     */
    public static final boolean OAUTH_CONNECTION = true;

    @Nonnull
    private final String  name;

    private final boolean oauthConnectionSettings;

    /**
     * Creates a login type.
     *
     * @param name the name of the login type, the value of the setting "logintype"
     * @param oauthConnectionSettings true if the OAuth connection can supply the client credentials of this type
     */
    public OAuthServerDescription( @Nonnull String name, boolean oauthConnectionSettings )
    {
        this.name = name;
        this.oauthConnectionSettings = oauthConnectionSettings;
    }

    /**
     * Returns the name of the login type.
     *
     * @return the name
     */
    @Nonnull
    public String name()
    {
        return name;
    }

    /**
     * Returns whether the OAuth connection can supply the client credentials of this login type.
     *
     * @return true if it can
     */
    public boolean hasOauthConnectionSettings()
    {
        return oauthConnectionSettings;
    }

    /**
     * Returns the registered login type of the name.
     *
     * @param name the name of the login type
     * @return the login type or null if none of that name is registered
     */
    @Nullable
    public static OAuthServerDescription get( @Nullable String name )
    {
        for( OAuthServerDescription description : ServerPluginManager.getInstance().get( OAuthServerDescription.class ) )
        {
            if( description.name.equals( name ) )
            {
                return description;
            }
        }
        return null;
    }
}
