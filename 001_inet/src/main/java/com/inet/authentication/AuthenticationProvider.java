/*
 * Defines the contract that a kind of login implements. The provider turns a configuration entry
 * into an AuthenticationDescription through getAuthenticationDescription, or returns null to hide
 * the login for that kind of request. It then creates a LoginProcessor for each login from that
 * description: a fresh one with create, or one built from the credentials of a request with
 * createLoginProcessor. The name ties configuration entries and user accounts to the provider, and
 * the priority sets the order in which providers are asked. The default methods let a provider
 * skip settings conversion, extra configuration actions and the older WebUserInfo interface.
 */
package com.inet.authentication;

import com.inet.config.Configuration;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extension for a kind of login. The configuration "authentication.settings" names the providers that are used, in the
 * order they are offered; each entry is a map of settings with the key "provider" for the {@link #name() name}.
 */
public interface AuthenticationProvider
{
    /**
     * The name of the provider as used in the configuration and as login source of the user accounts.
     *
     * @return the name
     */
    @Nonnull
    String name();

    /**
     * The priority of this provider; a lower value is asked first.
     *
     * @return the priority
     */
    int getPriority();

    /**
     * Create a new login processor that starts a login for the description.
     *
     * @param description the description of the login
     * @return the processor
     */
    LoginProcessor create( @Nonnull AuthenticationDescription description );

    /**
     * Create a login processor for the credentials of a request.
     *
     * @param description the description of the login
     * @param authorization the value of the "Authorization" header or null
     * @param request the current request
     * @param isApplication true if the request comes from an application and not from a browser
     * @return the processor or null if the request has no login for this provider
     */
    @Nullable
    LoginProcessor createLoginProcessor( @Nonnull AuthenticationDescription description, @Nullable String authorization,
                                         HttpServletRequest request, boolean isApplication );

    /**
     * The name of the login for the user.
     *
     * @param settings the settings of the configuration or null
     * @return the display name
     */
    @Nonnull
    String getDisplayName( @Nullable Map<String, String> settings );

    /**
     * Get the description of a login with the settings.
     *
     * @param settings the settings of the configuration
     * @param isApplication true for logins of applications, false for browsers
     * @param isProxy true for requests that come through a proxy
     * @return the description or null if the login is not offered for this kind of request
     */
    @Nullable
    AuthenticationDescription getAuthenticationDescription( @Nonnull Map<String, String> settings, boolean isApplication, boolean isProxy );

    /**
     * Convert the settings that a client has entered into the settings to store in the configuration.
     *
     * @param clientProperties the settings of the client
     * @param config the configuration to change
     * @param originalInConfig the current settings of all providers in the configuration
     * @return the settings to store
     */
    default @Nonnull Map<String, String> applySettings( @Nonnull Map<String, String> clientProperties, @Nonnull Configuration config,
                                                        @Nonnull List<Map<String, String>> originalInConfig )
    {
        // By default the settings of the client are stored unchanged; the configuration and the
        // current entries of the other providers are ignored.
        return clientProperties;
    }

    /**
     * Whether the settings of this provider have an additional action.
     *
     * @return true if an additional action exists
     */
    default boolean hasAdditionalConfigurationAction()
    {
        // Without an override no additional action is offered for this provider.
        return false;
    }

    /**
     * Create a {@link WebUserInfo} for a request.
     *
     * @param request the current request
     * @param probe true if the provider is only tested whether it fits the request
     * @return the info or null if the request has no login for this provider
     */
    default @Nullable WebUserInfo create( HttpServletRequest request, boolean probe )
    {
        // Returning null, whether or not probe is set, means the provider never answers for the
        // older WebUserInfo interface unless it overrides this.
        return null;
    }
}
