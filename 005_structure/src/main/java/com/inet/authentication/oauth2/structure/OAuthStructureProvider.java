/*
 * Builds the configuration UI for OAuth login under the key "oauth.action", and validates it. The
 * group, category and property-group hooks add nothing, so this provider only adds properties to a
 * property group created elsewhere. addPropertiesTo creates a login-type selector from the
 * registered OAuthServerDescription providers, plus provider-specific fields and redirect URL
 * labels. addConditionsTo targets those same property keys with visibility rules that depend on
 * "logintype" and the "use_oauth_conn" toggle, so any key renamed in one method must be renamed in
 * the other. validate checks the entered values for the selected type and returns early at the
 * first missing client id or secret.
 */
package com.inet.authentication.oauth2.structure;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.oauth2.api.OAuthServerDescription;
import com.inet.authentication.oauth2.internal.AppleServerDescription;
import com.inet.authentication.oauth2.internal.g;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.FileUploadConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.lib.util.StringFunctions;
import com.inet.oauth.connection.api.token.OauthAccessTokenManager;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class OAuthStructureProvider extends AbstractStructureProvider
{
    /**
     * Read on every loginUrl call, so redirect labels show the server URL configured when the
     * structure is built.
     */
    private static final ConfigValue<String> serverUrl = new ConfigValue<>( ConfigKey.SERVER_URL );

    public static final OAuthStructureProvider INSTANCE = new OAuthStructureProvider();

    /**
     * Intentionally empty: no groups, categories or property groups come from this provider.
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {

    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {

    }

    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        // No category icon is provided for any key.
        return null;
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups, @Nonnull String categoryKey, boolean advanced,
                                     @Nonnull ConfigStructureSettings settings )
    {

    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        // Only the "oauth.action" key produces properties; any other key leaves the set unchanged.
        switch( propertyGroupKey )
        {
            case "oauth.action":
                // get the providers for login
                List<OAuthServerDescription> providers = ServerPluginManager.getInstance().get( OAuthServerDescription.class );

                // create a list of formated provider names
                List<LocalizedKey> issuerEntries = new ArrayList<>();
                for( OAuthServerDescription provider : providers )
                {
                    // Login type
                    String key = provider.name();
                    // translateLabel falls back to the capitalized key, so a provider without a
                    // translation still gets a readable label.
                    issuerEntries.add( new LocalizedKey( key, translateLabel( settings.getLocale(), key ) ) );
                }

                // sort the list cases insensitive by name
                Collections.sort( issuerEntries, new Comparator<LocalizedKey>()
                {
                    private int compareKeys( LocalizedKey key1, LocalizedKey key2 )
                    {
                        return key1.getDisplayName().compareToIgnoreCase( key2.getDisplayName() );
                    }

                    @Override
                    public int compare( LocalizedKey key1, LocalizedKey key2 )
                    {
                        return compareKeys( key1, key2 );
                    }
                } );

                // At least one provider must be registered, since get(0) on an empty list throws
                // IndexOutOfBoundsException.
                addSelectTo( configProperties, "logintype", issuerEntries.get( 0 ).getKey(), "SimpleText", settings, issuerEntries );

                // OAUTH_CONNECTION is a static switch; when false, neither the toggle nor the
                // generic redirect label is added, and addConditionsTo also skips every rule that
                // refers to them.
                if( OAuthServerDescription.OAUTH_CONNECTION )
                {
                    // add property to select if OAuth connection for login is used
                    addTo( configProperties, "use_oauth_conn", "Boolean", "true", settings );
                }

                // ADFS server
                addTo( configProperties, "adfs.server", "SimpleText", "", settings );

                // ADFS trust all server certificates
                addTo( configProperties, "adfs.trustall", "Boolean", "false", settings );

                // Additional attributes for openid, provide baseurl of authority
                addTo( configProperties, "openid.baseurl", "SimpleText", "", settings );

                // Client id
                addTo( configProperties, "client_id", "SimpleText", "", settings );

                // Secret key
                addTo( configProperties, "client_secret", "Password", "", settings );

                // Only for azure
                addTo( configProperties, "azure.tenant", "SimpleText", "", settings );

                // Application color for openID, default color is #f78c40
                addTo( configProperties, "openid.color", "Color", "", settings, "#f78c40" );

                // Application icon for openID
                addTo( configProperties, "openid.icon", "File", "", settings );

                // Only for apple login
                addTo( configProperties, "apple.team.id", "SimpleText", "", settings );
                addTo( configProperties, "apple.key.id", "SimpleText", "", settings );
                // The uploaded key is decoded and test-used in validate when "apple" is selected.
                addFileUploadTo( configProperties, "apple.privatekey.file", settings, null );

                // One translated label is shared by all redirect URL entries below.
                final String urlLabel = translate( settings, "redirectURL" );
                for( LocalizedKey localizedKey : issuerEntries )
                {
                    // Redirection URL for login page
                    configProperties.add( new ConfigProperty( configProperties.size() * 100, "redirectURL" + localizedKey.getKey(),
                                                              "Label", urlLabel, loginUrl( localizedKey.getKey() ), null, null ) );
                }

                if( OAuthServerDescription.OAUTH_CONNECTION )
                {
                    // The generic redirect URL comes from the token manager and is made visible
                    // only when the OAuth connection is actually in use.
                    configProperties.add( new ConfigProperty( configProperties.size() * 100, "redirectURL", "Label", urlLabel,
                                                              OauthAccessTokenManager.getRedirectUrl(), null, null ) );
                }

                break;
        }
    }

    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> configConditionPropertiesOut, @Nonnull String categoryKey,
                                 boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        // Conditions are produced only for "oauth.action", matching the property group filled by
        // addPropertiesTo.
        switch( categoryKey )
        {
            case "oauth.action":
            {
                ConditionGenerator generator = new ConditionGenerator();

                // for adfs
                ConfigCondition adfsCondition = generator.createCondition().property( "logintype" ).equals().value( "adfs" );
                configConditionPropertiesOut.add( generator.visibleActionFor( adfsCondition, "adfs.server" ) );
                configConditionPropertiesOut.add( generator.visibleActionFor( adfsCondition, "adfs.trustall" ) );

                // for openid
                ConfigCondition openidCondition = generator.createCondition().property( "logintype" ).equals().value( "openid" );
                configConditionPropertiesOut.add( generator.visibleActionFor( openidCondition, "openid.baseurl" ) );
                configConditionPropertiesOut.add( generator.visibleActionFor( openidCondition, "openid.color" ) );
                configConditionPropertiesOut.add( generator.visibleActionFor( openidCondition, "openid.icon" ) );

                // for azure
                ConfigCondition azureCondition = generator.createCondition().property( "logintype" ).equals().value( "azure" );
                // for apple
                ConfigCondition appleCondition = generator.createCondition().property( "logintype" ).equals().value( "apple" );

                List<OAuthServerDescription> providers =
                        ServerPluginManager.getInstance().get( OAuthServerDescription.class );
                for( OAuthServerDescription provider : providers )
                {
                    // Each provider's own redirect label appears only while that provider is
                    // selected.
                    ConfigCondition cond = generator.createCondition().property( "logintype" ).equals().value( provider.name() );
                    // For a provider that supports connection settings, its own login redirect is
                    // hidden once the toggle is on, and the generic redirect label is shown
                    // instead.
                    if( OAuthServerDescription.OAUTH_CONNECTION && provider.hasOauthConnectionSettings() )
                    {
                        // condition shall trigger only when oauth support is not used
                        cond = generator.createCondition().and( cond,
                                                                generator.createCondition().property( "use_oauth_conn" ).equals().value( "false" ) );
                    }
                    configConditionPropertiesOut.add( generator.visibleActionFor( cond, "redirectURL" + provider.name() ) );
                }

                if( OAuthServerDescription.OAUTH_CONNECTION )
                {
                    // add condition for oauth connection support property
                    List<ConfigCondition> conditionList = new ArrayList<>();
                    for( OAuthServerDescription provider : providers )
                    {
                        if( provider.hasOauthConnectionSettings() )
                        {
                            conditionList.add( generator.createCondition().property( "logintype" ).equals().value( provider.name() ) );
                        }
                    }

                    ConfigCondition condition;
                    if( conditionList.size() > 0 )
                    {
                        condition = generator.createCondition().or( conditionList.toArray( new ConfigCondition[conditionList.size()] ) );
                    }
                    else
                    {
                        // If no provider supports it, the toggle is never shown, and
                        // not(condition) becomes always true, so the client fields below stay
                        // visible.
                        condition = generator.alwaysFalse();
                    }
                    configConditionPropertiesOut.add( generator.visibleActionFor( condition, "use_oauth_conn" ) );
                    // visible if the OAuth connection is not used or not supported by the selected provider
                    ConfigCondition noConnectionCondition = generator.createCondition().property( "use_oauth_conn" ).equals().value( "false" );
                    // True when the toggle is off or the selected provider does not support it.
                    // For example, a provider without connection settings, with the toggle still
                    // stored as "true", keeps client_id and client_secret visible.
                    noConnectionCondition =
                            generator.createCondition().or( noConnectionCondition, generator.createCondition().not( condition ) );
                    configConditionPropertiesOut.add( generator.visibleActionFor( noConnectionCondition, "client_id" ) );
                    configConditionPropertiesOut.add( generator.visibleActionFor( noConnectionCondition, "client_secret" ) );
                    // The generic redirect label is the exact complement: visible only while a
                    // supporting provider uses the connection.
                    configConditionPropertiesOut.add( generator.visibleActionFor( generator.createCondition().not( noConnectionCondition ), "redirectURL" ) );
                    // azure tenant only if the OAuth connection is not used
                    azureCondition = generator.createCondition().and( azureCondition, noConnectionCondition );
                }
                configConditionPropertiesOut.add( generator.visibleActionFor( azureCondition, "azure.tenant" ) );
                configConditionPropertiesOut.add( generator.visibleActionFor( appleCondition, "apple.team.id" ) );
                configConditionPropertiesOut.add( generator.visibleActionFor( appleCondition, "apple.key.id" ) );
                configConditionPropertiesOut.add( generator.visibleActionFor( appleCondition, "apple.privatekey.file" ) );
                // This second action for client_secret hides it for "apple", whose validation also
                // does not require a secret.
                ConfigCondition condition = generator.createCondition().not( appleCondition );
                configConditionPropertiesOut.add( generator.visibleActionFor( condition, "client_secret" ) );
                break;
            }
        }
    }

    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ArrayList<ConfigConditionAction> configConditionPropertiesOut, @Nonnull ConfigStructureSettings settings )
    {
        // A null or other category skips validation entirely.
        if( "oauth.action".equals( categoryKey ) )
        {
            final String loginType = settings.getValue( "logintype" );
            // This may be null for an unknown type, which is why the null check comes before
            // hasOauthConnectionSettings below.
            OAuthServerDescription oauthServerDescription = OAuthServerDescription.get( loginType );
            // parseBoolean treats a missing value as false, so the client fields are validated
            // unless the toggle is explicitly "true".
            if( OAuthServerDescription.OAUTH_CONNECTION && Boolean.parseBoolean( settings.getValue( "use_oauth_conn" ) )
                    && oauthServerDescription != null && oauthServerDescription.hasOauthConnectionSettings() )
            {
                return; // the OAuth connection settings are not validated here
            }

            final String clientId = settings.getValue( "client_id" );
            final String clientSecret = settings.getValue( "client_secret" );

            // A blank or whitespace-only client id stops validation, so at most one message is
            // added at this stage.
            if( clientId == null || clientId.trim().isEmpty() )
            {
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "error.clientId" ), "client_id" ) );
                return;
            }
            // "adfs" and "apple" may leave the secret empty; every other type needs one.
            if( !List.of( "adfs", "apple" ).contains( loginType ) && (clientSecret == null || clientSecret.trim().isEmpty()) )
            {
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "error.clientSecret" ), "client_secret" ) );
                return;
            }

            // The trial run below happens only if the list holds no messages, including any
            // already present before this call, so it never runs against a missing base URL or a
            // bad icon.
            if( Objects.equals( loginType, "openid" ) )
            {
                ConfigValidator configValidator = new ConfigValidator( messages, settings );
                configValidator.checkNotEmpty( "openid.baseurl" );
                configValidator.validateFileOrHttpURL( "openid.icon" );
                if( messages.isEmpty() )
                {
                    try
                    {
                        Properties values = settings.getValues();
                        // The whole settings Properties object is passed as a raw Map. Any
                        // Throwable from these two calls becomes a user-friendly message attached
                        // to openid.baseurl, so a failed trial is reported as a base URL problem.
                        AuthenticationDescription desc = new com.inet.authentication.oauth2.a().getAuthenticationDescription( (Map)values, false, false );
                        new g().getAuthenticationURL( desc );
                    }
                    catch( Throwable t )
                    {
                        String message = StringFunctions.getUserFriendlyErrorMessage( t );
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, message, "openid.baseurl" ) );
                    }
                }
            }
            // Team id and key id are both required; the private key is checked only when a file
            // was uploaded and no message exists yet.
            if( Objects.equals( loginType, "apple" ) )
            {
                ConfigValidator configValidator = new ConfigValidator( messages, settings );
                configValidator.checkNotEmpty( "apple.team.id" );
                configValidator.checkNotEmpty( "apple.key.id" );
                String privateKey = settings.getValue( "apple.privatekey.file" );
                if( messages.isEmpty() && !StringFunctions.isEmpty( privateKey ) )
                {
                    try
                    {
                        // The upload is decoded to bytes and turned into a String with the
                        // platform default charset, then used together with the client id, team id
                        // and key id. Any Throwable is reported on the upload field.
                        byte[] bytes = FileUploadConfigProperty.decodeUploadDataAsBytes( privateKey );
                        AppleServerDescription.a( new String( bytes ), clientId, settings.getValue( "apple.team.id" ), settings.getValue( "apple.key.id" ) );
                    }
                    catch( Throwable t )
                    {
                        String message = StringFunctions.getUserFriendlyErrorMessage( t );
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, message, "apple.privatekey.file" ) );
                    }

                }
            }
        }
    }

    /**
     * Get the translation of a key into a readable label. If no translation exists the key with an upper case first letter is returned.
     *
     * @param locale the locale of the user
     * @param key    the key to search
     * @return the label for key
     */
    public String translateLabel( @Nonnull Locale locale, String key )
    {
        // A result beginning with "$" is treated as a missing translation; for key "google", that
        // gives "Google". An empty key keeps the "$" result, because substring would otherwise
        // fail.
        String result = translate( locale, key );
        if( result.startsWith( "$" ) && !StringFunctions.isEmpty( key ) )
        {
            result = key.substring( 0, 1 ).toUpperCase() + key.substring( 1 );
        }
        return result;
    }

    @Nonnull
    public static String loginUrl( String typeName )
    {
        // Removes only one trailing slash: a server URL ending in "/app/" with type "azure" gives
        // ".../app/login/azure", while one ending in "//" keeps a single slash before "login".
        String url = serverUrl.get();
        if( url.endsWith( "/" ) )
        {
            url = url.substring( 0, url.length() - 1 );
        }
        return url + "/login/" + typeName;
    }
}
