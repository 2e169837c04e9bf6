/*
 * Core plugin of the server: in its register phase it adds the framework's own servlets,
 * authentication providers, login, session and user listeners, user fields and field definitions,
 * group types and predefined groups, veto powers, UI select options and a log notification
 * dispatcher to the plugin manager. Init later hands configuration-backed font settings to
 * FontUtils, while preInit, reset and restart do nothing. Its PluginInfo annotation also supplies
 * the name and version used by InetApplicationDescription. The default configuration choice is
 * made without starting the configuration manager.
 */
package com.inet.plugin;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginListener;
import com.inet.authentication.base.MasterAuthenticationProvider;
import com.inet.authentication.base.ProductAuthenticationProvider;
import com.inet.authentication.base.ServletAuthenticationProvider;
import com.inet.authentication.base.TempAccountCleaner;
import com.inet.authentication.base.TempAuthenticationProvider;
import com.inet.authentication.digest.DigestAuthenticationProvider;
import com.inet.authentication.stayloggedin.StayLoggedInField;
import com.inet.authentication.stayloggedin.StayLoggedInTakeoutProvider;
import com.inet.config.ConfigurationManager;
import com.inet.config.internal.LicenseChallengeServlet;
import com.inet.config.recovery.RecoveryLauncher;
import com.inet.font.ConfigurationFontSettings;
import com.inet.font.FontUtils;
import com.inet.http.PluginServlet;
import com.inet.http.websocket.WebSocketServlet;
import com.inet.lib.ui.UISelectOptions;
import com.inet.lib.ui.select.FontSelectOptions;
import com.inet.lib.ui.select.UserGroupSelectOptions;
import com.inet.lib.ui.select.UserSelectOptions;
import com.inet.notification.LogNotificationDispatcher;
import com.inet.notification.NotificationDispatcher;
import com.inet.permissions.AnonymousServlet;
import com.inet.permissions.GuestAuthenticationProvider;
import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.webapi.WebAPIServlet;
import com.inet.process.ProcessStarter;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.PredefinedUserGroup;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.takeout.TakeoutDataProvider;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.user.GrantFirstUserAllPermissionsListener;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Arrays;

import jakarta.servlet.http.HttpSessionListener;

/**
 * The core plugin of the server. It registers the extensions of the core itself.
 */
@PluginInfo( id = "inetcore", version = "26.10.243", group = "system" )
public class InetcoreServerPlugin implements CoreServerPlugin
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void preInit( ServerPluginDescription description )
    {
        // the core needs no preparation before the plugins are read
    }

    /**
     * The system scope is used if its default configuration exists, otherwise the user scope. The configuration
     * manager is not started for this.
     */
    @Override
    public String getDefaultConfig()
    {
        // E.g. "System/" followed by NAME_DEFAULT.
        String system = "System/" + ConfigurationManager.NAME_DEFAULT;
        // Non-null preferences for the system path mean the system scope exists; otherwise the
        // same name in the user scope is returned without checking it.
        return ProcessStarter.getPreferences( system ) != null ? system : "User/" + ConfigurationManager.NAME_DEFAULT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RecoveryLauncher getRecoveryLauncher()
    {
        // A new launcher on every call; none is cached.
        return new RecoveryLauncher();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // web: WebSocket, licence challenge, guest area
        WebSocketServlet.INSTANCE.register( spm );
        // Each servlet is its own PluginServlet extension, registered only during this phase.
        spm.register( PluginServlet.class, new LicenseChallengeServlet() );
        spm.register( PluginServlet.class, new AnonymousServlet() );
        spm.register( PluginServlet.class, new WebAPIServlet() );
        // logins
        spm.register( AuthenticationProvider.class, new ServletAuthenticationProvider() );
        // All providers go to the same extension point; this method alone fixes their registration
        // order.
        spm.register( AuthenticationProvider.class, new ProductAuthenticationProvider() );
        spm.register( AuthenticationProvider.class, new MasterAuthenticationProvider() );
        spm.register( AuthenticationProvider.class, new DigestAuthenticationProvider() );
        spm.register( AuthenticationProvider.class, new GuestAuthenticationProvider() );
        spm.register( AuthenticationProvider.class, new TempAuthenticationProvider() );
        // One cleaner instance is shared by three extension points, so login, plugin manager and
        // HTTP session events all reach the same object.
        TempAccountCleaner tempAccountCleaner = new TempAccountCleaner();
        spm.register( LoginListener.class, tempAccountCleaner );
        // Registered as a plugin manager listener as well, so it also receives plugin events.
        spm.register( ServerPluginManagerListener.class, tempAccountCleaner );
        spm.register( HttpSessionListener.class, tempAccountCleaner );
        // the user manager is created on first use, so it is asked for at the login
        spm.register( LoginListener.class, ( account, processor ) -> ((LoginListener)UserManager.getInstance()).userLoggedIn( account, processor ) );
        spm.register( TakeoutDataProvider.class, new StayLoggedInTakeoutProvider() );
        // These three fields belong to the stay-logged-in feature and to the password and digest
        // providers, so they are registered next to those providers.
        spm.register( UserField.class, StayLoggedInField.stayLoggedIn );
        spm.register( UserField.class, ProductAuthenticationProvider.PASSWORD );
        spm.register( UserField.class, DigestAuthenticationProvider.HA1 );
        // users and groups: fields, their definitions (needed for the text search), group types, predefined groups
        UsersAndGroups.getFieldsForRegistration().forEach( field -> spm.register( UserField.class, field ) );
        // Only these five definitions are registered; a field missing from the list gets no
        // FieldDefinition.
        for( FieldDefinition def : Arrays.asList( UsersAndGroups.FIELD_DEF_FIRSTNAME, UsersAndGroups.FIELD_DEF_LASTNAME, UsersAndGroups.FIELD_DEF_EMAIL, UsersAndGroups.FIELD_DEF_NOTE, UsersAndGroups.FIELD_DEF_TELEPHONE ) )
        {
            spm.register( FieldDefinition.class, def );
        }
        // Group types and predefined groups come from UsersAndGroups, so this method does not list
        // them itself.
        UsersAndGroups.getGroupTypeDefinitionsForRegistration().forEach( def -> spm.register( GroupTypeDef.class, def ) );
        UsersAndGroups.getPredefinedUserGroupsForRegistration().forEach( group -> spm.register( PredefinedUserGroup.class, group ) );
        // Listens for user events through the UserEventListener point.
        spm.register( UserEventListener.class, new GrantFirstUserAllPermissionsListener() );
        // the server waits for the user and group search indexes at the start
        spm.register( VetoPower.class, UserManager.getVetoPower() );
        // Each manager supplies its own veto power, so both indexes are waited for separately.
        spm.register( VetoPower.class, UserGroupManager.getVetoPower() );
        // select options of the UI forms
        spm.register( UISelectOptions.class, new UserSelectOptions() );
        // Users, groups and fonts each get their own select options provider.
        spm.register( UISelectOptions.class, new UserGroupSelectOptions() );
        spm.register( UISelectOptions.class, new FontSelectOptions() );
        // notifications are written to the log
        spm.register( NotificationDispatcher.class, new LogNotificationDispatcher() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        // the font path and the use of native fonts come from the configuration
        FontUtils.setSettings( new ConfigurationFontSettings() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // nothing to stop
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        // nothing to start
    }
}
