/*
 * Builds a group manager by putting a file-system group persistence, a group search engine and a
 * user manager into a BaseUserGroupManager. It then initializes that manager with the group types,
 * group fields and predefined groups registered with the server plugin manager. One flag decides
 * three things: whether the recovery-enabled or the regular persistence and user manager are used,
 * what the search engine is told, and whether event listeners are attached or event logging is
 * switched off.
 */
package com.inet.usersandgroups.api;

import com.inet.config.ConfigurationManager;
import com.inet.error.ErrorCode;
import com.inet.logging.LogManager;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.groups.BaseUserGroupManager;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.PredefinedUserGroup;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.persistence.FileSystemUserGroupPersistence;
import com.inet.usersandgroups.api.groups.search.UserGroupSearchEngine;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The default implementation of {@link UserGroupManagerFactory}.
 */
public class DefaultUserGroupManagerFactory implements UserGroupManagerFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public UserGroupManager createManager( boolean useOriginalInRecoveryMode, @Nullable SearchIndexVeto searchIndexVeto ) {
        // The same flag chooses the recovery-enabled or the regular instance here and again for
        // the user manager below, so stored groups and user lookups come from the same mode.
        Persistence p = useOriginalInRecoveryMode ? Persistence.getRecoveryEnabledInstance() : Persistence.getInstance();
        FileSystemUserGroupPersistence persistence = new FileSystemUserGroupPersistence( p );
        UserGroupSearchEngine searchEngine = new UserGroupSearchEngine( useOriginalInRecoveryMode );
        searchEngine.setSearchIndexVeto( searchIndexVeto );
        UserManager userManager = useOriginalInRecoveryMode ? UserManager.getRecoveryEnabledInstance() : UserManager.getInstance();
        BaseUserGroupManager manager = new BaseUserGroupManager( persistence, searchEngine, userManager );
        ServerPluginManager serverPM = ServerPluginManager.getInstance();
        List groupTypes = serverPM.get( GroupTypeDef.class );
        List groupProperties = serverPM.get( UserGroupField.class );
        List predefinedGroups = serverPM.get( PredefinedUserGroup.class );
        // A failing init is logged as fatal and passed to ErrorCode.throwAny, so the listener
        // setup below is not reached after that failure.
        try {
            manager.init( groupTypes, groupProperties, predefinedGroups );
        } catch( Exception e ) {
            LogManager.getConfigLogger().fatal( e );
            ErrorCode.throwAny( e );
        }
        // For example, in recovery mode with the flag false, logging is disabled and no listeners
        // are attached; with the flag true, or outside recovery and help center mode, every
        // registered UserGroupEventListener is attached.
        if( (ConfigurationManager.isHelpCenterMode() || ConfigurationManager.isRecoveryMode()) && !useOriginalInRecoveryMode ) {
            // in recovery or help center mode no events are logged unless the original instance is requested
            manager.disableLoggingEvents();
        } else {
            serverPM.get( UserGroupEventListener.class ).forEach( l -> manager.registerListener( l ) );
        }
        return manager;
    }

}
