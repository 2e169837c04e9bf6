/*
 * Rewrites legacy login settings into the JSON provider list stored under the authentication
 * settings key, then derives the allow-new-user flag from an older numeric client start option.
 * The two steps run in that order from migrate. Each returns early when its target key already
 * holds a value, so running the migrator again leaves an already migrated configuration unchanged.
 * The first step reads the old login type, login URL, DB_Auth value and guest flag, builds one map
 * per provider and stores them as a JSON list.
 */
package com.inet.config.migrator;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationMigrator;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Migrates old authentication configuration to the new authentication setting.
 */
public class AuthenticationMigrator implements ConfigurationMigrator
{

    @Override
    public void migrate( Configuration configuration )
    {
        // The steps read and write separate keys, so neither depends on the other's result.
        migrateAuthenticationSettings( configuration );
        migrateAllowNewUser( configuration );
    }

    private static void migrateAuthenticationSettings( Configuration configuration )
    {
        if( !StringFunctions.isEmpty( configuration.get( ConfigKey.AUTHENTICATION_SETTINGS.getKey() ) ) )
        {
            // already present, so do not migrate
            return;
        }
        String loginType = configuration.get( ConfigKey.PERMISSION_LOGINTYPE.getKey() );
        String loginUrl = configuration.get( ConfigKey.PERMISSION_LOGINURL.getKey() );
        String allowNewUser = configuration.get( "DB_Auth" );
        Boolean guestActive = (Boolean)configuration.getValue( ConfigKey.PERMISSION_GUEST_ACTIVATED );
        // With no login type, no URL, no DB_Auth value and an inactive guest there is nothing old
        // to carry over, so no settings entry is written. If any one of them is present, the type
        // becomes empty and is later handled like automatic.
        if( loginType == null )
        {//old setup has allways an loginTyp - is this is null then no old setting was made
            if( loginUrl == null && StringFunctions.isEmpty( allowNewUser ) && !guestActive )
            {
                return;
            }
            // leave loginType empty -> automatic
            loginType = "";
        }
        // With a URL but no explicit type, the URL scheme picks the provider, and only when the
        // matching plugin is loaded. For example, a jdbc URL with authentication.database loaded
        // becomes database. If no branch matches, the type stays empty or automatic and maps to
        // the system provider.
        if( loginUrl != null && (StringFunctions.isEmpty( loginType ) || "automatic".equals( loginType )) )
        {
            //the old login via Plugins 
            ServerPluginManager pluginManager = ServerPluginManager.getInstance();
            if( loginUrl.startsWith( "jdbc" ) && pluginManager.isPluginLoaded( "authentication.database" ) )
            {
                loginType = "database";
            }
            else if( loginUrl.startsWith( "ldap" ) && pluginManager.isPluginLoaded( "authentication.ldap" ) )
            {
                loginType = "ldap";
            }
            else if( loginUrl.startsWith( "http" ) && pluginManager.isPluginLoaded( "authentication.script" ) )
            {
                loginType = "external";
            }
        }
        Map<String, Object> activeProvider = new HashMap<>();
        // The cases fall through on purpose, so each type collects its own keys plus those of the
        // cases below it. Ldap gets default_domain, trustall, loginurl, provider system and
        // logintype. External starts at trustall, database at loginurl, and windows, pam and
        // internal only get provider and logintype. Master and any unknown type become a provider
        // of that name.
        switch( loginType ) //the old enabled old provider
        {
            case "ldap":
                //add the default domain for ldap
                String domainName = configuration.get( "permission.default_domain" );
                if( domainName != null )
                {//take the old default domain
                    activeProvider.put( loginType + ".default_domain", domainName );
                }
                // It looks like the login was working through the old plugin, activate the plugin, we need it.
                if( !ServerPluginManager.getInstance().isPluginLoaded( "authentication.ldap" )
                    && configuration.equals( ConfigurationManager.getInstance().getCurrent() ) )
                {
                    // The plugin is switched on only for the current live configuration and only
                    // when it is not loaded yet; the updated activation map is written back as
                    // JSON under the same key.
                    @SuppressWarnings("unchecked")
                    Map<String, Boolean> activatedPlugins = (Map<String, Boolean>)configuration.getValue( ConfigKey.PLUGINS_ACTIVATED );
                    activatedPlugins.put( "authentication.ldap", Boolean.TRUE );
                    configuration.put( ConfigKey.PLUGINS_ACTIVATED, new Json().toJson( activatedPlugins ) );
                }
                // fall through
            case "external":
                String trustAllUrl = configuration.get( ConfigKey.PERMISSION_LOGINURL_TRUSTALL.getKey() );
                if( trustAllUrl != null )
                {
                    activeProvider.put( loginType + ".trustall", trustAllUrl );
                }
                // fall through
            case "database":
                activeProvider.put( loginType + ".loginurl", loginUrl );
                // fall through
            case "windows":
            case "pam":
            case "internal":
                activeProvider.put( "provider", "system" );
                activeProvider.put( "logintype", loginType );
                break;
            case "automatic":
            case "":
                //old default login also referenced to system
                activeProvider.put( "provider", "system" );
                break;
            case "master":
                //master is a special provider 
            default:
                activeProvider.put( "provider", loginType );
                break;
        }

        // list of the active providers
        List<Map<String, Object>> list = new ArrayList<>();
        list.add( activeProvider );
        // A DB_Auth value of 1 or 2 adds a product provider after the main one, with
        // userCanRegister set to "true" only for 2. Any other number adds nothing, and a
        // non-numeric value is logged and skipped.
        if( !StringFunctions.isEmpty( allowNewUser ) )
        {
            try
            {
                int autoLoginValue = Integer.parseInt( allowNewUser );
                switch( autoLoginValue )
                {
                    case 1:
                    case 2:
                        //autologin was active
                        Map<String, Object> autoLoginProvider = new HashMap<>();

                        autoLoginProvider.put( "provider", "product" );
                        autoLoginProvider.put( "userCanRegister", Boolean.toString( autoLoginValue == 2 ) );
                        list.add( autoLoginProvider );
                        break;
                    default:
                        break;
                }
            }
            catch( Throwable e )
            {
                LogManager.getConfigLogger().error( e );
            }
        }
        // An active guest adds a guest provider last, so the stored list order is main provider,
        // then product, then guest.
        if( guestActive )
        {
            //the guest was active 
            Map<String, Object> guestProviderMap = new HashMap<>();
            guestProviderMap.put( "provider", "guest" );
            list.add( guestProviderMap );
        }
        configuration.put( ConfigKey.AUTHENTICATION_SETTINGS.getKey(), new Json().toJson( list ) );
    }

    private static void migrateAllowNewUser( Configuration configuration )
    {
        // Skipped when a value already exists. A missing or empty clientstartoption is treated as
        // a fresh install and also leaves the key unset.
        if( !StringFunctions.isEmpty( configuration.get( ConfigKey.AUTHENTICATION_ALLOW_NEW_USER.getKey() ) ) )
        {
            // already present, so do not migrate
            return;
        }

        String clientStartOption = configuration.get( "clientstartoption" );
        if( StringFunctions.isEmpty( clientStartOption ) )
        {
            // no setting from previous product version, so we assume, this is a fresh install
            return;
        }

        try
        {
            int option = Integer.parseInt( clientStartOption );
            // New users are allowed only when bit 0x800 of the option is clear: 0 gives true,
            // while 2048 or 2049 give false. A non-numeric option is logged and nothing is
            // written.
            final boolean allowNewUser = (option & 0x800) == 0;
            configuration.put( ConfigKey.AUTHENTICATION_ALLOW_NEW_USER.getKey(), Boolean.toString( allowNewUser ) );
        }
        catch( Exception e )
        {
            LogManager.getConfigLogger().error( e );
        }
    }
}
