/*
 * Pairs an AuthenticationProvider with the settings of one configuration entry, a login name and a
 * BasicSupport value, so that an offered login can be passed around as one unchanging value. The
 * display name is not stored; it is asked from the provider with these settings on every call. Two
 * descriptions are equal only when they hold the very same provider instance, the same name and
 * support, and equal settings.
 */
package com.inet.authentication;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * One login that is offered: a provider with the settings of one entry of the configuration.
 */
public class AuthenticationDescription
{
    /**
     * Whether a login can be made with the "Authorization" header of a request alone, as applications do.
     */
    public enum BasicSupport
    {
        /** The login needs a login page, applications can not use it. */
        No,
        /** The login is made only with the header; the login processor is not kept in the session. */
        Only,
        /** The login is made with the header, as a handshake over several requests of one session. */
        Yes
    }

    private final AuthenticationProvider provider;

    private final Map<String, String>    settings;

    private final String                 name;

    private final BasicSupport           basicSupport;

    /**
     * Create a description.
     *
     * @param provider the provider of the login
     * @param settings the settings of the configuration
     * @param name the name of the login
     * @param basicSupport the support of header logins
     */
    public AuthenticationDescription( @Nonnull AuthenticationProvider provider, @Nonnull Map<String, String> settings, @Nonnull String name,
                                      @Nonnull BasicSupport basicSupport )
    {
        this.provider = provider;
        // The map is kept as passed, not copied, so later changes by the caller show up in
        // getSettings, equals and hashCode.
        this.settings = settings;
        this.name = name;
        this.basicSupport = basicSupport;
    }

    /**
     * The name of the login.
     *
     * @return the name
     */
    public @Nonnull String getName()
    {
        return name;
    }

    /**
     * The name of the login for the user.
     *
     * @return the display name
     */
    public @Nonnull String getDisplayName()
    {
        // Delegates on every call, so the text is whatever the provider returns for these settings
        // at that moment.
        return provider.getDisplayName( settings );
    }

    /**
     * The provider of the login.
     *
     * @return the provider
     */
    public @Nonnull AuthenticationProvider getProvider()
    {
        return provider;
    }

    /**
     * The support of header logins.
     *
     * @return the support
     */
    public @Nonnull BasicSupport getBasicSupport()
    {
        return basicSupport;
    }

    /**
     * The settings of the configuration.
     *
     * @return the settings
     */
    public @Nonnull Map<String, String> getSettings()
    {
        return settings;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof AuthenticationDescription) )
        {
            return false;
        }
        AuthenticationDescription other = (AuthenticationDescription)obj;
        // The provider is compared by identity, not with equals, so two descriptions built from
        // different provider instances differ even with the same name and settings.
        return provider == other.provider && name.equals( other.name ) && basicSupport == other.basicSupport && settings.equals( other.settings );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Only name and settings are hashed; this stays consistent with equals because equal
        // descriptions always share both, while provider and basicSupport only make more pairs
        // unequal.
        return Objects.hash( name, settings );
    }
}
