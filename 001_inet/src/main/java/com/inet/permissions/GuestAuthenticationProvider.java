/*
 * Registers guest access as an authentication provider named "guest" with priority 655. It never
 * builds a login processor: both factory methods return null. Its other methods give a translated
 * display name, a description carrying an icon and a color, no applied settings, and no extra
 * configuration action.
 */
package com.inet.permissions;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginProcessor;
import com.inet.config.Configuration;
import com.inet.config.structure.core.CoreSecurityStructureProvider;
import com.inet.http.servlet.ClientLocale;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Authentication provider for anonymous guest access.
 */
public class GuestAuthenticationProvider implements AuthenticationProvider
{

    @Override
    public @Nonnull String name()
    {
        // getAuthenticationDescription reuses this value as the description's name.
        return "guest";
    }

    @Override
    public int getPriority()
    {
        return 655;
    }

    /**
     * @param authenticationDescription description of authenticator
     * @return always <code>null</code>
     */
    @Override
    public LoginProcessor create( @Nonnull AuthenticationDescription authenticationDescription )
    {
        return null;
    }

    /**
     * Authentication requests are not supported.
     *
     * @return always <code>null</code>
     * @see AuthenticationProvider#createLoginProcessor(AuthenticationDescription,
     *      String, HttpServletRequest, boolean)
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
        // The caption comes from key "guest.account", translated for the locale of the current
        // thread.
        return CoreSecurityStructureProvider.INSTANCE.translate(ClientLocale.getThreadLocale(), "guest.account");
    }

    /**
     * @return description with the guest icon and color
     */
    @Override
    public @Nullable AuthenticationDescription getAuthenticationDescription( Map<String, String> settings, boolean isApplication,
                                                                             boolean isProxy )
    {
        // The icon URL and color are written into the caller's settings map, so that map must
        // accept puts. The same map is then passed into the returned description.
        settings.put( "icon", getClass().getResource( "/com/inet/permissions/guest.png" ).toString() );
        settings.put( "color", "#a4a6ad" );
        // BasicSupport.No is passed to the description together with the provider, its settings
        // and the name "guest".
        return new AuthenticationDescription( this, settings, name(), AuthenticationDescription.BasicSupport.No );
    }

    @Override
    public @Nonnull Map<String, String> applySettings( @Nonnull Map<String, String> clientProperties, @Nonnull Configuration config,
                                                       @Nonnull List<Map<String, String>> originalInConfig )
    {
        // No client properties are stored; an empty map is returned for any input.
        return Collections.emptyMap();
    }

    @Override
    public boolean hasAdditionalConfigurationAction()
    {
        return false;
    }

}
