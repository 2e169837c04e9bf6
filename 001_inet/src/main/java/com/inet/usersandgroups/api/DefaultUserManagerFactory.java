/*
 * Builds a BaseUserManager over a FileSystemUserPersistence and a UserSearchEngine, both told
 * whether the original instance is wanted in recovery mode. The manager is initialized before any
 * listener is attached, and an init failure is logged as fatal and handed to ErrorCode.throwAny.
 * Plugin event listeners are registered only when event logging stays enabled.
 */
package com.inet.usersandgroups.api;

import com.inet.config.ConfigurationManager;
import com.inet.error.ErrorCode;
import com.inet.logging.LogManager;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.user.BaseUserManager;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.api.user.persistence.FileSystemUserPersistence;
import com.inet.usersandgroups.api.user.search.UserSearchEngine;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The default implementation of {@link UserManagerFactory}: a {@link BaseUserManager} that stores the accounts with
 * the {@link FileSystemUserPersistence}.
 */
public class DefaultUserManagerFactory implements UserManagerFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public UserManager createManager( boolean useOriginalInRecoveryMode, @Nullable SearchIndexVeto searchIndexVeto ) {
        // The flag selects the recovery-enabled persistence; otherwise the plain instance is used.
        Persistence p = useOriginalInRecoveryMode ? Persistence.getRecoveryEnabledInstance() : Persistence.getInstance();
        UserSearchEngine searchEngine = new UserSearchEngine( useOriginalInRecoveryMode );
        // The veto is passed on as given, including null.
        searchEngine.setSearchIndexVeto( searchIndexVeto );
        BaseUserManager manager = new BaseUserManager( new FileSystemUserPersistence( p ), searchEngine );
        try {
            manager.init();
        } catch( Exception e ) {
            LogManager.getConfigLogger().fatal( e );
            ErrorCode.throwAny( e );
        }
        // Help center or recovery mode with the flag false turns logging off and registers no
        // listeners; the flag true or normal mode registers every UserEventListener from the
        // plugin manager.
        if( (ConfigurationManager.isHelpCenterMode() || ConfigurationManager.isRecoveryMode()) && !useOriginalInRecoveryMode ) {
            // in recovery or help center mode no events are logged unless the original instance is requested
            manager.disableLoggingEvents();
        } else {
            ServerPluginManager.getInstance().get( UserEventListener.class ).forEach( l -> manager.registerListener( l ) );
        }
        return manager;
    }

}
