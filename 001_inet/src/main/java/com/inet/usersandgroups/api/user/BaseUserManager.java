/*
 * Manages user accounts on top of a user persistence, and keeps a write-through cache, a search
 * index and registered listeners in step with it. Most mutating methods follow one path: they
 * validate the arguments, take the per-account semaphore, load the previous account, write through
 * UserPersistenceWithCache and update UserSearchDataCache. After the lock is released they write
 * event-log entries and notify UserEventListeners. init must run first: it validates the
 * registered fields, builds the in-memory privileged account and starts a thread that initializes
 * the search engine; methods that need the index wait for it through a latch in awaitSearchEngine.
 * Authentication group names reported at login are stored per account as a JSON role map in binary
 * data and cached in memory.
 */
package com.inet.usersandgroups.api.user;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.LoginListener;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.LoginRoles;
import com.inet.authentication.base.LoginManager;
import com.inet.authentication.stayloggedin.StayLoggedInHandler;
import com.inet.cache.MemoryStoreMap;
import com.inet.config.ConfigurationManager;
import com.inet.error.BaseErrorCode;
import com.inet.error.ServiceUnavailableException;
import com.inet.field.Field;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.UTF8StreamReader;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.persistence.Persistence;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigViewConfig;
import com.inet.plugin.image.UserAvatar;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.SubtractSearchExpression;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.thread.EventDispatcher;
import com.inet.thread.ThreadUtils;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.UsersAndGroupsEventLog;
import com.inet.usersandgroups.UsersAndGroupsEventLogWrapper;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupKey;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;
import com.inet.usersandgroups.api.user.persistence.UserNodeSynchronizer;
import com.inet.usersandgroups.api.user.persistence.UserPersistence;
import com.inet.usersandgroups.api.user.persistence.UserPersistenceWithCache;
import com.inet.usersandgroups.api.user.search.UserSearchDataCache;
import com.inet.usersandgroups.api.user.search.UserSearchEngine;
import com.inet.usersandgroups.user.UserDataComparator;
import com.inet.usersandgroups.user.search.SearchTagLoginSettings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *                      -------------
 *                      IMPORTANT NOTE
 *                      -------------
 *
 * Methods of this class which either dispatch events or persist data access a synchronized
 * block which is synchronized on the semaphore of the ID of the affected account.
 */
public class BaseUserManager extends UserManager implements LoginListener {


    /**
     * Tags which can not be used as user fields since they conflict with structural
     * or technical tags.
     */
    public static final List<String> RESERVED_FIELD_KEYS = Collections.unmodifiableList( Arrays.asList(
        "useraccountid",
        "active",
        "loginsettings",
        "loginid",
        "authgroupname",
        "permissions",
        "useraccounttype",
        "lastaccess",
        "useraccountdisplayname"
    ) );

    /**
     * Binary data key under which userLoggedIn stores the JSON map from lower-cased login source
     * to the group names that source reported, and from which loadRoleMap reads it back.
     */
    public final static BinaryDataKey ROLES_KEY = new BinaryDataKey( "roles", false );

    /**
     * Write-through cache over the persistence. Every account read and write in this class goes
     * through it; the raw persistence is used only to create the search data cache in init.
     */
    private final UserPersistenceWithCache cachedPersistence;
    private final UserPersistence persistence;
    /**
     * Holds the listeners from registerListener plus the UserNodeSynchronizer added by the init
     * thread. Before-events use dispatchEventAndWait; the notifications sent after a change use
     * dispatchEvent.
     */
    private final EventDispatcher<UserEventListener> eventDispatcher = new EventDispatcher<>();
    /**
     * Per-account cache of the authentication group keys built by getAuthGroupsForUser. Entries
     * are dropped when the stored role map changes, on clearUserAuthGroupNames and on delete;
     * hardReset clears the whole cache.
     */
    private final MemoryStoreMap<GUID, Set<UserGroupKey>> authGroupNamesCache = new MemoryStoreMap<>( 900, true );
    /**
     * Assigned in init; a non-null value marks the manager as initialized, so a second init call
     * fails.
     */
    private UserSearchDataCache searchDataCache;
    private UserSearchEngine searchEngine;
    /**
     * In-memory administrator account returned for PRIVILEGED_ACCOUNT_ID. It is never passed to
     * the persistence, and the mutating methods reject its ID through rejectPrivilegedAccountId.
     */
    private UserAccount privilegedAccount;
    /**
     * Forwards each call to the given event log. disableLoggingEvents swaps it for a lambda that
     * drops every entry.
     */
    private UsersAndGroupsEventLogWrapper eventLogWrapper =
        ((UsersAndGroupsEventLogWrapper)( (log, id, key, args) -> log.log( id, key, args ) ));
    /**
     * Starts at one and is counted down once by the init thread after the search engine init has
     * finished or failed; awaitSearchEngine blocks on it.
     */
    private CountDownLatch searchEngineInitLatch = new CountDownLatch( 1 );
    private NewUserAccountAvatarInitializer avatarInitializer = null;
    private UserAvatarAutomaticUpdater avatarAutomaticUpdater = null;

    /**
     * Creates a new user manager with given persistence and search engine.
     * @param persistence The persistence to store the data.
     * @param searchEngine The search engine to index the user data.
     */
    public BaseUserManager( UserPersistence persistence, UserSearchEngine searchEngine ) {
        if( persistence == null ) {
            throw new IllegalArgumentException( "persistence must not be null" );
        }
        if( searchEngine == null ) {
            throw new IllegalArgumentException( "search engine must not be null" );
        }
        // The raw persistence is kept as well, because init hands it to createSearchDataCache
        // while all other access goes through the cache wrapper.
        this.cachedPersistence = new UserPersistenceWithCache( persistence );
        this.persistence = persistence;
        this.searchEngine = searchEngine;
    }

    /**
     * Disables writing entries to the users and groups event log.
     */
    public void disableLoggingEvents() {
        // Only entries logged after this call are affected; calls made earlier have already been
        // written.
        eventLogWrapper = ((UsersAndGroupsEventLogWrapper)( (log, id, key, args) -> {} ));
    }

    /**
     * Initializes this user manager. This must be called before the user manager can be used.
     * @throws IOException can be thrown by the user persistence.
     */
    public void init() throws IOException {

        // Registered UserField extensions must have unique keys that are not in
        // RESERVED_FIELD_KEYS; otherwise init throws before anything is set up.
        List<UserField> additionalFields = DynamicExtensionManager.getInstance().get( UserField.class );
        UsersAndGroups.throwIfRegisteredFieldsHaveNonUniqueKeys( additionalFields, UserField.class );
        UsersAndGroups.throwIfKeysOfRegisteredFieldsCollideWithReservedKeys( RESERVED_FIELD_KEYS,
            additionalFields.stream().map( Field::getKey ).collect( Collectors.toList() ), UserField.class );

        // searchDataCache is assigned only later in this method, so it also serves as the marker
        // for an earlier init that got past this point.
        if( searchDataCache != null ) {
            throw new IllegalStateException( "user manager is already initialized" );
        }

        // The persistence is initialized before the search data cache is created and before the
        // search engine thread reads from it.
        cachedPersistence.init();

        // try to get the optional plugins
        ServerPluginManager pluginManager = ServerPluginManager.getInstance();
        // Both plugins are optional. The fields stay null when no instance is available, and every
        // use checks for null.
        avatarInitializer = pluginManager.getOptionalInstance( NewUserAccountAvatarInitializer.class );
        avatarAutomaticUpdater = pluginManager.getOptionalInstance( UserAvatarAutomaticUpdater.class );

        searchDataCache = createSearchDataCache( persistence );

        // The privileged account starts with each field's privileged-user value. It then gets a
        // fixed first name and an advanced config view, and is created with administrator type and
        // empty collections.
        final MutableUserData userData = new MutableUserData();
        for( UserField field : getAllFields() ) {
            userData.put( field, field.getValueForPrivilegedUser() );
        }
        ConfigViewConfig config = new ConfigViewConfig();
        config.setAdvanced( true );
        userData.put( UsersAndGroups.FIELD_FIRSTNAME, "PrivilegedAccount" );
        userData.put( UsersAndGroups.USERFIELD_CONFIG_VIEWCONFIG, new Json().toJson( config ) );
        privilegedAccount = UserAccount.createForActiveUser( PRIVILEGED_ACCOUNT_ID, UserAccountType.Administrator, 0, 0,
            userData, Collections.emptyList(), Collections.emptySet() );

        // let the search engine be initialized asynchronously
        new Thread( "User Search Engine Init" ) {

            @Override
            public void run() {
                // The search engine is initialized on its own thread, so init returns at once. The
                // work runs inside doPrivileged, so it uses this code's permissions rather than
                // the permissions of the code that started init.
                AccessController.doPrivileged( (PrivilegedAction<Void>)() -> {

                    try {
                        // Any failure is logged as fatal and swallowed; the finally block still
                        // releases the latch, so callers waiting in awaitSearchEngine are not left
                        // blocked.
                        searchEngine.init( cachedPersistence, searchDataCache );
                    } catch( Throwable th ) {
                        LogManager.getApplicationLogger().fatal( th );
                    } finally {
                        // release all waiting threads, see awaitSearchEngine()
                        searchEngineInitLatch.countDown();
                    }

                    // Only if the master account is in the index, the permissions of all accounts are indexed.
                    SearchCommand search =
                        new SearchCommand( "useraccountid", SearchCondition.SearchTermOperator.Equals, MASTER_ACCOUNT_ID.toString() );
                    if( !searchEngine.getSearchEngine().simpleSearch( search ).isEmpty() ) {
                        searchDataCache.indexAllPermissionsForMasterUser();
                    }

                    // The node synchronizer listens both to user events from this manager and to
                    // persistence events. It is registered only after the search engine init
                    // attempt, so it receives no events from before that point.
                    UserNodeSynchronizer synchronizer = new UserNodeSynchronizer( cachedPersistence );
                    eventDispatcher.registerListener( synchronizer );
                    Persistence.getInstance().registerListener( synchronizer );
                    return null;
                } );
            }

        }.start();
    }

    /**
     * Creates the search data cache for the given persistence.
     * @param pers the user persistence
     * @return the search data cache
     */
    protected UserSearchDataCache createSearchDataCache( UserPersistence pers ) {
        // Subclasses may override this to supply a different cache; init calls it once, with the
        // raw persistence.
        return new UserSearchDataCache( pers );
    }

    /**
     * Returns the search engine once its background init has finished, and blocks the caller until
     * then. On a GUI thread it throws ServiceUnavailableException instead of blocking. If the wait
     * is interrupted, it returns without waiting further. Once the latch has reached zero, this is
     * just a field read.
     */
    private UserSearchEngine awaitSearchEngine() {
        if( searchEngineInitLatch.getCount() > 0 ) {
            if( ThreadUtils.isGuiThread() ) {
                throw new ServiceUnavailableException();
            }
            try {
                searchEngineInitLatch.await();
            } catch( InterruptedException ex ) {
                // ignored
            }
        }
        return searchEngine;
    }

    @Override
    public @Nonnull UserAccount createUserAccount( @Nonnull UserAccountType userType, @Nonnull MutableUserData userData ) {
        throwIfNull( userType, "account type" );
        throwIfNull( userData, "user data" );
        userData = userData.copyWithSpecifiedFieldsOnly( getAllFields(), true );

        // Administrator accounts get a fixed ID instead of a new one: RECOVERY_ACCOUNT_ID in
        // recovery mode and MASTER_ACCOUNT_ID otherwise. Every other account type gets a generated
        // GUID.
        GUID accountID = UserAccountType.Administrator.equals( userType )
            ? (ConfigurationManager.isRecoveryMode() ? RECOVERY_ACCOUNT_ID : MASTER_ACCOUNT_ID)
            : GUID.generateNew();

        // The account is saved first; the index, the event log, the avatar plugin and the
        // listeners all work with the stored account that saveNew returns.
        long current = System.currentTimeMillis();
        UserAccount account =
            cachedPersistence.saveNew( accountID, userType, current, 0, true, userData );

        // Indexing needs the search engine, so account creation blocks until its init is done, or
        // throws on a GUI thread.
        awaitSearchEngine();
        searchDataCache.userCreated( account );

        eventLogWrapper.log( UsersAndGroupsEventLog.UserCreated, account.getID(), account.getDisplayName() );

        if( avatarInitializer != null ) {
            avatarInitializer.userAccountCreated( account );
        }

        // Each listener call is wrapped, so an exception from it is logged instead of reaching the
        // caller, who already has a saved account.
        eventDispatcher.dispatchEvent( listener -> {
            try {
                listener.userAccountCreated( account );
            } catch( Exception ex ) {
                UsersAndGroups.LOGGER.error( ex );
            }
        } );

        return account;
    }

    @Override
    public void updateUserData( @Nonnull GUID accountID, @Nonnull MutableUserData userData ) {
        // The privileged ID is rejected because that account exists only in memory and has no
        // stored data to update.
        throwIfNull( accountID, "accountID" );
        rejectPrivilegedAccountId( accountID );
        throwIfNull( userData, "user data" );

        UserAccount previousAccount;
        UserAccount newAccount;

        List<UserField<Object>> fields = getAllFields();

        // Reading, comparing and writing all happen under the account semaphore, so two concurrent
        // updates of one account cannot both compare against the same previous state.
        try( ThreadUtils.Semaphore lock = getAccountSemaphore( accountID ) ) {
            synchronized( lock ) {
                previousAccount = getUserAccount( accountID );
                ensureAccountExists( previousAccount, accountID );

                // Before-update listeners run synchronously inside the lock. They receive the
                // unchanged account before the data is filtered or compared.
                eventDispatcher.dispatchEventAndWait( l -> l.userAccountBeforeUpdate( previousAccount ) );

                userData = userData.copyWithSpecifiedFieldsOnly( fields, false );

                // The comparison decides the work. NO_DIFFERENCES stops here, with no write, event
                // or log entry. DIFFERENT_INDEXED_DATA also refreshes the search index after
                // saving. Any other difference is only persisted.
                UserDataComparator.DifferenceType diffType = UserDataComparator.compareData( previousAccount, userData );
                if( diffType == UserDataComparator.DifferenceType.NO_DIFFERENCES ) {
                    // nothing to save
                    return;
                }

                // Accounts which have assigned an Avatar Provider but do not have an Email, should have the
                // avatar provider removed.
                if( previousAccount.getValue( UserAvatar.FIELD_AVATAR_PROVIDER ) != null && //
                    (!userData.containsField( UserAvatar.FIELD_AVATAR_PROVIDER ) || userData.get( UserAvatar.FIELD_AVATAR_PROVIDER ) != null) &&
                    userData.containsField( UsersAndGroups.FIELD_EMAIL ) &&
                    EmailAddressHelper.get().getFirstEmailAddress( userData.get( UsersAndGroups.FIELD_EMAIL ) ) == null ) {
                    // remove avatar provider and avatar metadata
                    userData.put( UserAvatar.FIELD_AVATAR_PROVIDER, null );
                    // The metadata is cleared together with the provider. Example: the stored
                    // account has a provider, and the update contains the email field with no
                    // usable address and does not clear the provider; then both fields are set to
                    // null. If the update leaves out the email field, nothing here changes.
                    userData.put( UserAvatar.FIELD_AVATAR_METADATA, null );
                }

                // The returned new account is used for indexing, for the listeners and for the
                // display name in the log entries.
                newAccount = cachedPersistence.updateData( accountID, System.currentTimeMillis(), userData );

                if( diffType == UserDataComparator.DifferenceType.DIFFERENT_INDEXED_DATA ) {
                    awaitSearchEngine();
                    searchDataCache.userUpdated( previousAccount, newAccount );
                }
            }
        }
        // Listeners are notified after the lock is released, and receive both the previous and the
        // new account.
        eventDispatcher.dispatchEvent( listener -> {
            try {
                listener.userAccountUpdated( previousAccount, newAccount );
            } catch( Exception ex ) {
                UsersAndGroups.LOGGER.error( ex );
            }
        } );

        // event log
        for( UserField<?> field : fields ) {
            // Only fields present in the filtered update are considered, and only loggable ones
            // whose value really changed get an entry; the avatar fields cleared above count too.
            // Example: setting the locked field from null to a notice logs UserBlockingNoticeSet
            // with that notice, and setting it back to null logs UserBlockingNoticeRemoved.
            if( userData.containsField( field ) ) {
                Object previousValue = previousAccount.getValue( field );
                Object newValue = userData.get( field );
                if( field.isValueChangeLoggable() && !Objects.equals( previousValue, newValue ) ) {
                    // blocking notices get their own event log entries
                    if( field.getKey().equals( UsersAndGroups.FIELD_USER_LOCKED.getKey() ) ) {
                        if( newValue != null ) {
                            eventLogWrapper.log( UsersAndGroupsEventLog.UserBlockingNoticeSet, accountID, newAccount.getDisplayName(), newValue );
                        } else {
                            eventLogWrapper.log( UsersAndGroupsEventLog.UserBlockingNoticeRemoved, accountID, newAccount.getDisplayName() );
                        }
                    } else {
                        eventLogWrapper.log( UsersAndGroupsEventLog.UserDataChanged,
                            accountID, newAccount.getDisplayName(), field.getKey() );
                    }
                }
            }
        }
    }

    @Override
    public <VALUE> void updateUserData( @Nonnull GUID accountID, @Nonnull UserField<VALUE> field,
            @Nonnull Function<VALUE, VALUE> modifier ) {

        // using the account semaphore here ensures that only one thread can read and write the value
        // at the same time
        try( ThreadUtils.Semaphore lock = getAccountSemaphore( accountID ) ) {
            // The read, the modifier and the write all happen while this monitor is held, so no
            // other update of the account can slip in between. Java monitors are reentrant, so the
            // nested synchronized block in updateUserData does not block this thread on a monitor
            // it already holds.
            synchronized( lock ) {
                UserAccount account = getUserAccount( accountID );
                VALUE currentValue = account.getValue( field );
                // The modifier receives the current value, possibly null, and returns the
                // replacement. Only this one field goes into the update, so the comparison and the
                // logging in updateUserData cover just this field.
                VALUE newValue = modifier.apply( currentValue );
                MutableUserData userData = new MutableUserData();
                userData.put( field, newValue );
                updateUserData( accountID, userData );
            }
        }
    }

    @Override
    public void updateLoginSettings( @Nonnull GUID accountID,
            @Nonnull List<@Nonnull LoginSettings> settingsToAdd,
            @Nonnull List<@Nonnull LoginSettings> settingsToRemove, boolean createEventLogEntries ) {

        throwIfNull( accountID, "accountID" );
        rejectPrivilegedAccountId( accountID );
        UsersAndGroups.throwIfNullOrContainsNull( settingsToAdd, "list \"settingsToAdd\"" );
        UsersAndGroups.throwIfNullOrContainsNull( settingsToRemove, "list \"settingsToRemove\"" );

        // Empty add and remove lists return before any lookup, lock, event or log entry.
        if( settingsToAdd.isEmpty() && settingsToRemove.isEmpty() ) {
            return;
        }

        UserAccount previousAccount;
        UserAccount newAccount;

        try( ThreadUtils.Semaphore lock = getAccountSemaphore( accountID ) ) {
            synchronized( lock ) {
                previousAccount = getUserAccount( accountID );
                ensureAccountExists( previousAccount, accountID );
                // Settings to add must not be found on another active account. The first conflict
                // aborts the whole update with an IllegalArgumentException before anything is
                // written.
                ensureLoginSettingsUnassigned( accountID, settingsToAdd );

                newAccount = cachedPersistence.updateLoginSettings( accountID, System.currentTimeMillis(),
                    settingsToAdd, settingsToRemove );
                // Login settings are part of the index, so the search data is refreshed here
                // without the diff-type check that updateUserData uses.
                searchDataCache.userUpdated( previousAccount, newAccount );
            }
        }
        eventDispatcher.dispatchEvent( listener -> {
            try {
                listener.userAccountUpdated( previousAccount, newAccount );
            } catch( Exception ex ) {
                UsersAndGroups.LOGGER.error( ex );
            }
        } );

        // Log entries are optional and show each setting as its source and ID joined by a bar; for
        // example, source ldap and ID user1 become ldap|user1.
        if( createEventLogEntries ) {
            for( LoginSettings setting : settingsToAdd ) {
                eventLogWrapper.log( UsersAndGroupsEventLog.UserLoginAdded, accountID, newAccount.getDisplayName(),
                    setting.getLoginSource() + '|' + setting.getLoginID() );
            }
            for( LoginSettings setting : settingsToRemove ) {
                eventLogWrapper.log( UsersAndGroupsEventLog.UserLoginRemoved, accountID, newAccount.getDisplayName(),
                    setting.getLoginSource() + '|' + setting.getLoginID() );
            }
        }
    }

    /**
     * Throws if any of the given settings is held by another active account. The message names
     * only the first conflict, with its login source replaced by the display name of the
     * authentication description whose provider setting equals that source. If that lookup fails,
     * the raw source is kept.
     */
    private void ensureLoginSettingsUnassigned( GUID accountID, List<LoginSettings> loginSettings ) {
        List<LoginSettings> conflicting = collectConflictingLoginSettings( accountID, loginSettings );
        if( !conflicting.isEmpty() ) {
            LoginSettings setting = conflicting.get( 0 );
            String loginSource = setting.getLoginSource();
            try {
                for( AuthenticationDescription authDescr : LoginManager.getAllAuthenticationDescriptions() ) {
                    if( Objects.equals( authDescr.getSettings().get( "provider" ), loginSource ) ) {
                        loginSource = authDescr.getDisplayName();
                        break;
                    }
                }
            } catch( Throwable ex ) {
                // ignore
            }
            String msg = UsersAndGroups.MSG.getMsg( "error.alreadyAssignedLoginSettings", loginSource, setting.getDisplayName() );
            throw new IllegalArgumentException( msg );
        }
    }

    @Override
    public void updateUserPermissions( @Nonnull GUID accountID, @Nonnull Set<@Nonnull Permission> permissionsToAdd,
            @Nonnull Set<@Nonnull Permission> permissionsToRemove ) {
        throwIfNull( accountID, "accountID" );
        rejectPrivilegedAccountId( accountID );
        UsersAndGroups.throwIfNullOrContainsNull( permissionsToAdd, "set \"permissionsToAdd\"" );
        UsersAndGroups.throwIfNullOrContainsNull( permissionsToRemove, "set \"permissionsToRemove\"" );

        // ignore permissions which are not included in permission key list of this installation.
        Predicate<Permission> isAvailablePermission =  p -> {
            // A permission counts as available when Permission.valueOf accepts its key. Only
            // additions are filtered; removals pass through unchanged.
            try {
                Permission.valueOf( p.getKey() );
                return true;
            } catch( IllegalArgumentException e ) {
                return false;
            }
        };
        permissionsToAdd = permissionsToAdd.stream().filter( isAvailablePermission ).collect( Collectors.toSet() );
        // Keys are taken after filtering, so unavailable permissions are neither persisted nor
        // logged as added.
        Set<String> addedPermissions = permissionsToAdd.stream().map( Permission::getKey ).collect( Collectors.toSet() );
        Set<String> removedPermissions = permissionsToRemove.stream().map( Permission::getKey ).collect( Collectors.toSet() );

        UserAccount previousAccount;
        UserAccount newAccount;

        try( ThreadUtils.Semaphore lock = getAccountSemaphore( accountID ) ) {
            synchronized( lock ) {
                previousAccount = getUserAccount( accountID );
                ensureAccountExists( previousAccount, accountID );

                // The effective set is computed only to detect no-ops. Example: current {A, B},
                // add {C} and remove {B} gives {A, C}, which is saved. Add {A} and remove {D}
                // gives {A, B} again, which returns without saving, logging or events. The
                // persistence receives the key sets, not this computed set.
                Set<Permission> updatedPermissions = new HashSet<>( previousAccount.getPermissions() );
                updatedPermissions.addAll( permissionsToAdd );
                updatedPermissions.removeAll( permissionsToRemove );
                if( updatedPermissions.equals( previousAccount.getPermissions() ) ) {
                    // nothing to update
                    return;
                }

                newAccount = cachedPersistence.updatePermissions( accountID, System.currentTimeMillis(),
                    addedPermissions, removedPermissions );
                searchDataCache.userUpdated( previousAccount, newAccount );
            }
        }

        // The log shows the requested key sets, which may include keys the account already had or
        // already lacked.
        if( addedPermissions.size() > 0 ) {
            eventLogWrapper.log( UsersAndGroupsEventLog.UserPermissionsAdded,
                accountID, previousAccount.getDisplayName(), addedPermissions );
        }
        if( removedPermissions.size() > 0 ) {
            eventLogWrapper.log( UsersAndGroupsEventLog.UserPermissionsRemoved,
                accountID, previousAccount.getDisplayName(), removedPermissions );
        }
        eventDispatcher.dispatchEvent( listener -> {
            try {
                listener.userAccountUpdated( previousAccount, newAccount );
            } catch( Exception ex ) {
                UsersAndGroups.LOGGER.error( ex );
            }
        } );
    }

    /**
     * Loads all authentication groups of the given user account.
     *
     * @param persistence The persistance to use.
     * @param accountID The account id which groups should be loaded.
     * @return the matching authentication group names
     */
    public static Set<String> loadAuthGroupNames( UserPersistence persistence, GUID accountID ) {
        // Unions the group names of every login source in the stored role map. Example: {ldap: [a,
        // b], oauth: [b, c]} yields {a, b, c}. A missing or unreadable map yields an empty set.
        Set<String> result = new HashSet<>();
        Map<String, Set<String>> map = loadRoleMap( persistence, accountID );
        for( Set<String> v : map.values() ) {
            result.addAll( v );
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Set<String>> loadRoleMap( UserPersistence persistence, GUID accountID ) {
        // Reads the roles binary data as JSON typed as Map<String, Set<String>>. A missing entry,
        // or any IO or JSON error, gives a new empty mutable map, and errors are logged.
        // userLoggedIn relies on the map being mutable, because it adds to it and writes it back.
        try {
            // read as JSON
            try( InputStream inputStream = persistence.loadBinaryData( accountID, ROLES_KEY.getKey() ) ) {
                if( inputStream == null ) {
                    return new HashMap<>();
                }
                return (Map<String, Set<String>>)new Json().fromJson( new UTF8StreamReader( inputStream ),
                    new JsonParameterizedType( Map.class, String.class, new JsonParameterizedType( Set.class, String.class ) ) );
            }
        } catch( JsonException | IOException e ) {
            UsersAndGroups.LOGGER.error( e );
            return new HashMap<>();
        }
    }

    @Override
    public void deleteValuesOfRemovedCustomFields( @Nonnull List<UserField<?>> removedFields ) {
        // Uses the iterator over all user account IDs as the source.
        deleteValuesOfRemovedCustomFields( removedFields, () -> getIteratorOverUserAccountIDs() );
    }

    /**
     * Deletes the values of the given removed custom fields from all user accounts which are returned
     * by the iterator of the given supplier.
     *
     * @param removedFields this is a list of deleted custom fields
     * @param iteratorOverUserAccountIDsSupplier supplier of iterator over the user account IDs
     */
    public void deleteValuesOfRemovedCustomFields( @Nonnull List<UserField<?>> removedFields,
            @Nonnull Supplier<Iterator<GUID>> iteratorOverUserAccountIDsSupplier ) {

        throwIfNull( removedFields, "list" );
        throwIfNull( iteratorOverUserAccountIDsSupplier, "supplier" );

        // Only custom fields may be removed. The keys of any non-custom fields are listed in the
        // exception, and then nothing is deleted.
        List<String> nonCustomFieldKeys = removedFields.stream()
                .filter( f -> !f.isCustomField() )
                .map( Field::getKey )
                .collect( Collectors.toList() );

        if( !nonCustomFieldKeys.isEmpty() ) {
            throw new IllegalArgumentException( "list must contain only custom fields; " +
                    "keys of provided non-custom fields: " + nonCustomFieldKeys );
        }

        // Each account is locked separately while its values are removed, so the pass never holds
        // one lock across accounts. Neither the index nor the listeners are touched here.
        Iterator<GUID> iterator = iteratorOverUserAccountIDsSupplier.get();
        while( iterator.hasNext() ) {
            GUID guid = iterator.next();
            try( ThreadUtils.Semaphore lock = getAccountSemaphore( guid ) ) {
                synchronized( lock ) {
                    cachedPersistence.removeData( guid, removedFields );
                }
            }
        }
    }

    @Override
    public void deleteUserAccount( @Nonnull GUID accountID ) {
        throwIfNull( accountID, "accountID" );
        rejectPrivilegedAccountId( accountID );

        // Deleting an unknown account does nothing. A locked account, meaning one whose locked
        // field is non-null, is refused, and its notice is HTML-encoded in the message.
        UserAccount account = getUserAccount( accountID );
        if( account == null ) {
            return;
        }
        String userLocked = account.getValue( UsersAndGroups.FIELD_USER_LOCKED );
        if( userLocked != null ) {
            throw new IllegalArgumentException( "Cannot delete because user is LOCKED: " + StringFunctions.encodeHTML( userLocked ) );
        }
        // dispatch 'before delete' for listeners to remove potential dependencies to this user account
        eventDispatcher.dispatchEventAndWait( listener -> listener.userAccountBeforeDeleted( account ) );

        // Group names are loaded before cachedPersistence.delete runs. They feed the index update
        // and the later syncAuthGroupNames call, which passes them as old names and an empty set
        // as new names.
        Set<String> groups;
        try( ThreadUtils.Semaphore lock = getAccountSemaphore( accountID ) ) {
            synchronized( lock ) {
                groups = loadAuthGroupNames( cachedPersistence, accountID );
                // The cached group keys are dropped so a later lookup cannot return them for the
                // deleted ID.
                authGroupNamesCache.remove( accountID );

                cachedPersistence.delete( accountID );
                searchDataCache.userDeleted( account, groups );
            }
        }
        AuthGroupManager.getInstance().syncAuthGroupNames( groups, Collections.emptySet() );
        eventLogWrapper.log( UsersAndGroupsEventLog.UserDeleted, accountID, account.getDisplayName() );
        eventDispatcher.dispatchEvent( listener -> {
            try {
                listener.userAccountDeleted( account );
            } catch( Exception ex ) {
                UsersAndGroups.LOGGER.error( ex );
            }
        } );
    }

    @Override
    public void setUserAccountActive( @Nonnull GUID accountID ) {
        setAccountActiveState( accountID, true );
    }

    @Override
    public void setUserAccountInactive( @Nonnull GUID accountID ) {
        // Only deactivation is guarded for the master account; reactivating it passes through the
        // shared method.
        if( MASTER_ACCOUNT_ID.equals( accountID ) ) {
            throw new IllegalArgumentException( "Master Account can not be deactivated." );
        }
        setAccountActiveState( accountID, false );
    }

    /**
     * Shared by activation and deactivation. A call that requests the current state returns early,
     * with no write, log entry, event or session change.
     */
    private void setAccountActiveState( @Nonnull GUID accountID, boolean active ) {
        throwIfNull( accountID, "accountID" );
        rejectPrivilegedAccountId( accountID );

        UserAccount newAccount;

        try( ThreadUtils.Semaphore lock = getAccountSemaphore( accountID ) ) {
            synchronized( lock ) {
                UserAccount oldAccount = getUserAccount( accountID );
                ensureAccountExists( oldAccount, accountID );
                if( oldAccount.isActive() == active ) {
                    // nothing to update
                    return;
                }
                if( active ) {
                    // On reactivation, the account's own login settings must not have been taken
                    // by another active account in the meantime. A conflict throws, and the
                    // account stays inactive.
                    ensureLoginSettingsUnassigned( accountID, oldAccount.getLoginSettings() );
                }

                newAccount = cachedPersistence.setAccountActive( accountID, System.currentTimeMillis(), active );
                searchDataCache.userUpdated( oldAccount, newAccount );
            }
        }
        if( active ) {
            eventLogWrapper.log( UsersAndGroupsEventLog.UserReactivated, accountID, newAccount.getDisplayName() );
        } else {
            eventLogWrapper.log( UsersAndGroupsEventLog.UserDeactivated, accountID, newAccount.getDisplayName() );
            // if users are deactivated all existing sessions must be deleted to prevent further use
            StayLoggedInHandler.deleteSessions( accountID, StayLoggedInHandler.getSessions( accountID, this ), this );
        }

        // The event follows the requested state: userAccountReactivated for true and
        // userAccountDeactivated for false.
        eventDispatcher.dispatchEvent( listener -> {
            try {
                if( active ) {
                    listener.userAccountReactivated( newAccount );
                } else {
                    listener.userAccountDeactivated( newAccount );
                }
            } catch( Exception ex ) {
                UsersAndGroups.LOGGER.error( ex );
            }
        } );
    }

    @Override
    public @Nullable InputStream getBinaryData( @Nonnull GUID accountID, @Nonnull BinaryDataKey binaryKey ) {
        throwIfNull( accountID, "accountID" );
        rejectPrivilegedAccountId( accountID );
        throwIfNull( binaryKey, "key" );

        InputStream in;
        // The stream is loaded under the account semaphore, so the load does not interleave with a
        // store or delete of the same account.
        try( ThreadUtils.Semaphore lock = getAccountSemaphore( accountID ) ) {
            synchronized( lock ) {
                in = cachedPersistence.loadBinaryData( accountID, binaryKey.getKey() );
            }
        }

        // Reading the avatar starts a background check on the common ForkJoinPool for whether it
        // needs updating, except in recovery mode. The already loaded stream is returned without
        // waiting for that check.
        if( Objects.equals( UserAvatar.BINARYKEY_USERAVATAR, binaryKey ) && !ConfigurationManager.isRecoveryMode() ) {
            // update the avatar asynchronously
            ForkJoinPool.commonPool().execute( () -> {
                if( this.avatarAutomaticUpdater != null ) {
                    this.avatarAutomaticUpdater.updateAvatarIfNeeded( accountID );
                }
            } );
        }

        return in;
    }

    @Override
    public void storeBinaryData( @Nonnull GUID accountID, @Nonnull BinaryDataKey binaryKey,
            @Nonnull InputStream in, int length ) {
        throwIfNull( accountID, "accountID" );
        rejectPrivilegedAccountId( accountID );
        throwIfNull( binaryKey, "key" );
        throwIfNull( in, "input stream" );

        // The account is checked before the before-store listeners run, and again under the lock
        // through hasUserDataFor, since it may have been deleted while the listeners ran. The
        // second check calls ensureAccountExists with null to throw the same error.
        UserAccount userAccount = getUserAccount( accountID );
        ensureAccountExists( userAccount, accountID );

        eventDispatcher.dispatchEventAndWait( listener -> listener.beforeStoreBinaryData( userAccount, binaryKey ) );

        try( ThreadUtils.Semaphore lock = getAccountSemaphore( accountID ) ) {
            synchronized( lock ) {
                if( !cachedPersistence.hasUserDataFor( accountID ) ) {
                    ensureAccountExists( null, accountID );
                }
                cachedPersistence.saveBinaryData( accountID, binaryKey.getKey(), in, length );
                // The key decides the side effects: shouldUpdateLastModified stamps the account's
                // modification time, and shouldUpdateEventLog adds a UserDataChanged entry after
                // the lock.
                if( binaryKey.shouldUpdateLastModified() ) {
                    cachedPersistence.setLastModified( accountID, System.currentTimeMillis() );
                }
            }
        }
        if( binaryKey.shouldUpdateEventLog() ) {
            eventLogWrapper.log( UsersAndGroupsEventLog.UserDataChanged, accountID, userAccount.getDisplayName(),
                binaryKey.getKey() );
        }
    }

    @Override
    public void deleteBinaryData( @Nonnull GUID accountID, @Nonnull BinaryDataKey binaryKey ) {
        throwIfNull( accountID, "accountID" );
        rejectPrivilegedAccountId( accountID );
        throwIfNull( binaryKey, "key" );

        UserAccount userAccount = getUserAccount( accountID );
        // Unlike storeBinaryData, a missing account makes this a silent no-op, and the
        // before-delete listeners are not called.
        if( userAccount == null ) {
            return;
        }

        eventDispatcher.dispatchEventAndWait( listener -> listener.beforeDeleteBinaryData( userAccount, binaryKey ) );

        try( ThreadUtils.Semaphore lock = getAccountSemaphore( accountID ) ) {
            synchronized( lock ) {
                cachedPersistence.deleteBinaryData( accountID, binaryKey.getKey() );
                if( binaryKey.shouldUpdateLastModified() ) {
                    cachedPersistence.setLastModified( accountID, System.currentTimeMillis() );
                }
            }
        }
        if( binaryKey.shouldUpdateEventLog() ) {
            eventLogWrapper.log( UsersAndGroupsEventLog.UserDataChanged, accountID, userAccount.getDisplayName(),
                binaryKey.getKey() );
        }
    }

    @Override
    public @Nullable UserAccount getUserAccount( @Nonnull GUID accountID ) {
        // The privileged ID is answered from memory before the null check. Any other ID goes to
        // the cached persistence, which returns null for an unknown account.
        if( PRIVILEGED_ACCOUNT_ID.equals( accountID ) ) {
            return privilegedAccount;
        }

        throwIfNull( accountID, "accountID" );

        return cachedPersistence.load( accountID );
    }

    @Override
    public @Nonnull List<@Nonnull UserAccount> getUserAccounts( @Nonnull List<@Nonnull GUID> accountIDs ) {
        UsersAndGroups.throwIfNullOrContainsNull( accountIDs, "list \"accountIDs\"" );

        // The list and each of its entries are checked for null first, so a single null ID fails
        // the whole call.
        return cachedPersistence.load( accountIDs, Integer.MAX_VALUE );
    }

    @Override
    public @Nonnull Iterator<GUID> getIteratorOverUserAccountIDs(@Nullable BinaryDataKey filter) {
        // A null filter is passed on to the persistence as a null key.
        String key = filter == null ? null : filter.getKey();
        return cachedPersistence.getUserAccountIdIterator( key );
    }

    @Override
    public void registerListener( @Nonnull UserEventListener listener ) {
        eventDispatcher.registerListener( listener );
    }

    @Override
    public void unregisterListener( @Nonnull UserEventListener listener ) {
        eventDispatcher.unregisterListener( listener );
    }

    @Override
    public @Nullable UserField<Object> getField( @Nonnull String key ) {
        // Keys match case-insensitively and the first match wins; null means no registered field
        // has that key.
        for( UserField f : getAllFields() ) {
            if( f.getKey().equalsIgnoreCase( key ) ) {
                return f;
            }
        }
        return null;
    }

    @Override
    public @Nonnull SearchResult<GUID> search( @Nonnull String query,
            @Nonnull List<SearchExpression> forcedSearchTerms,
            @Nonnull List<SearchExpression> boostedSearchTerms,
            int maxCount, @Nullable SearchID searchID ) {
        // Listeners see the raw arguments before they are validated. The call then waits for the
        // search engine if its init is still running.
        eventDispatcher.dispatchEventAndWait( listener -> listener.beforeUserSearch(
            query, forcedSearchTerms, boostedSearchTerms, maxCount, searchID ) );

        validateSearchArguments( query, forcedSearchTerms, boostedSearchTerms, maxCount );

        UserSearchEngine userSearchEngine = awaitSearchEngine();
        return userSearchEngine.search(
            query, forcedSearchTerms, boostedSearchTerms, maxCount, searchID );
    }

    @Override
    public @Nonnull SearchResult<GUID> search( @Nonnull String query,
        @Nonnull List<SearchExpression> forcedSearchTerms,
        @Nonnull List<SearchExpression> boostedSearchTerms,
        int maxCount,
        @Nullable SearchID searchID,
        @Nonnull Set<SearchTag> tags,
        @Nullable List<TokenMatcher<GUID>> tokenMatcher ) {

        // Same order as the other overload; tags and token matchers go to the engine but not to
        // the listeners.
        eventDispatcher.dispatchEventAndWait( listener -> listener.beforeUserSearch(
            query, forcedSearchTerms, boostedSearchTerms, maxCount, searchID ) );

        validateSearchArguments( query, forcedSearchTerms, boostedSearchTerms, maxCount );

        UserSearchEngine userSearchEngine = awaitSearchEngine();
        return userSearchEngine.search(
            query, forcedSearchTerms, boostedSearchTerms, maxCount, searchID, tags, tokenMatcher );
    }

    /**
     * Shared checks for the search entry points: a null query or list throws, and maxCount must be
     * at least 1.
     */
    private void validateSearchArguments( String query,
            List<SearchExpression> forced, List<SearchExpression> boosted, int maxCount ) {

        if( query == null ) {
            throw new IllegalArgumentException( "phrase must not be null" );
        }
        if( forced == null ) {
            throw new IllegalArgumentException( "list of additional expressions must not be null" );
        }
        if( boosted == null ) {
            throw new IllegalArgumentException( "list of boosting expressions must not be null" );
        }
        if( maxCount <= 0 ) {
            throw new IllegalArgumentException( "max number of search result entries must be greater than zero" );
        }
    }

    @Override
    public @Nonnull IndexSearchEngine<GUID> getSearchEngine() {
        // Blocks until the search engine init has finished, so this can also throw
        // ServiceUnavailableException on a GUI thread.
        return awaitSearchEngine().getSearchEngine();
    }

    public @Nonnull SearchResult<GUID> findActiveUserAccountID( @Nonnull String loginSource, @Nonnull String loginID ) {
        // Returns the raw index hits, without the checks that findActiveUserAccount applies to
        // them.
        return awaitSearchEngine().findActiveUserAccount( loginSource, loginID );
    }

    @Override
    public @Nullable UserAccount findActiveUserAccount( @Nonnull String loginSystem, @Nonnull String loginID ) {
        // Login source master with login ID Master maps straight to the master account without
        // using the index. Both strings are compared case-sensitively.
        if( "master".equals( loginSystem ) && "Master".equals( loginID ) ) {
            return getUserAccount( MASTER_ACCOUNT_ID );
        }

        SearchResult<GUID> searchResult = awaitSearchEngine().findActiveUserAccount( loginSystem, loginID );

        UserAccount result = null;
        boolean moreThanOneWithWithLoginSource = false;
        // A partial result counts as a false match from the start.
        boolean falseMatch = searchResult.isPartialResult();

        ArrayList<GUID> errUserAccountIDs = new ArrayList<>();

        // Hits are re-checked against the stored accounts. A hit counts only if the account exists
        // and is active, and has settings for this source whose token equals the searched token.
        String searchToken = SearchTagLoginSettings.settingsAsToken( loginSystem, loginID );

        Predicate<UserAccount> foundMatchingLoginSettings =
            user -> user
            .getLoginSettingsFor( loginSystem )
            .stream()
            .anyMatch(
                settings -> SearchTagLoginSettings
                    .settingsAsToken( settings.getLoginSource(), settings.getLoginID() )
                    .equals( searchToken )
            );

        // Example: three hits, where one ID has no stored account and two are active with matching
        // settings. The first match becomes the result and the second sets the duplicate flag,
        // while the missing one sets falseMatch. Both matching IDs are collected for the error
        // message.
        for( SearchResultEntry<GUID> entry : searchResult.getEntries() ) {
            UserAccount account = getUserAccount( entry.getId() );
            if( account == null || !account.isActive() || !foundMatchingLoginSettings.test( account ) ) {
                falseMatch = true;
                continue;
            }
            if( result == null ) {
                result = account;
            } else {
                moreThanOneWithWithLoginSource = true;
            }
            errUserAccountIDs.add( account.getID() );
        }

        // Duplicates are logged, and administrators get a critical notification asynchronously.
        // The first match is still returned unless a false match also occurred.
        if( moreThanOneWithWithLoginSource ) {
            String errmsg = String.format( "found more than one active user account with assigned login settings: " +
                "loginSource=\"%s\" loginID=\"%s\" userAccountIDs=\"%s\"", loginSystem, loginID, errUserAccountIDs.toString() );
            UsersAndGroups.LOGGER.error( errmsg );

            Notification notification = new Notification( "Duplicate Logins Error", errmsg );
            notification.setCritical( true );
            notification.setTargetUrl( "usersandgroups/" );
            // send the notification asynchronously
            ForkJoinPool.commonPool().execute( () -> NotificationManager.getInstance().sendNotificationToAllAdministrators( notification ) );
        }

        // If there was a false match, then the search index is corrupt.
        if( falseMatch ) {
            // A reindex of both the user and the group search engines starts only if none is
            // already running. Every false match ends in a ServiceUnavailableException that
            // reports the running index count, instead of returning an account.
            if( !getSearchEngine().isReindexRunning() ) {
                StringBuilder errmsg = new StringBuilder();
                errmsg.append( "process of reindexing the search engine is going to be started because at least one user account " +
                    "has been false matched during search for active account with assigned login settings: " );
                errmsg.append( "loginSource=\"" ).append( loginSystem ).append( '"' ).append( ' ' )
                    .append( "loginID=\"" ).append( loginID ).append( '"' ).append( ' ' );
                UsersAndGroups.LOGGER.error( errmsg.toString() );

                getSearchEngine().reIndexAsync();
                UserGroupManager.getInstance().getSearchEngine().reIndexAsync();
            }
            String message = UsersAndGroups.MSG.getMsg( "error.corruptUserSearchIndex", getSearchEngine().getRunningIndexCount() );
            throw new ServiceUnavailableException( message );
        }

        // Null when no hit survived the checks.
        return result;
    }

    @Override
    public void userLoggedIn( @Nonnull UserAccount userAccount, @Nonnull LoginProcessor loginProcessor ) {
        // determine groups this user is a member of
        Set<String> groupNames = null;
        // groupNames stays null when the processor does not support roles; then only the last
        // access time is updated. LoginRoles processors supply role names directly, filtered by
        // isValidGroupName. Other processors are asked about each existing authentication group by
        // name.
        if( loginProcessor.supportsRoles() ) {
            groupNames = new HashSet<>();
            if( loginProcessor instanceof LoginRoles ) {
                for( String name : ((LoginRoles)loginProcessor).getRoles() ) {
                    if( UserGroupKey.isValidGroupName( name ) ) {
                        groupNames.add( name );
                    }
                }
            } else {
                // retrieve matching authentication groups
                for( UserGroupInfo group : UserGroupManager.getInstance().getGroups( UsersAndGroups.GROUPTYPE_AUTH ) ) {
                    String name = group.getName();
                    if( loginProcessor.isWebUserInRole( name ) ) {
                        groupNames.add( name );
                    }
                }
            }
        }

        GUID accountID = userAccount.getID();
        setCurrentUserAccountID( accountID );

        // The lower-cased login source is the key in the role map, so each source keeps its own
        // group set; for example, LDAP and ldap share the key ldap.
        String systemPermission = loginProcessor.getLoginSource().toLowerCase();

        Set<String> oldGroupNames;
        try( ThreadUtils.Semaphore lock = getAccountSemaphore( accountID ) ) {
            synchronized( lock ) {
                long newTime = System.currentTimeMillis();
                UserAccount oldAccount = getUserAccount( accountID );
                // Last access is written, and its index entry updated, on every login, before the
                // role check can return early.
                long oldTime = oldAccount.getLastAccess();
                cachedPersistence.setLastAccess( accountID, newTime );
                searchDataCache.userAccountLastAccessUpdated( accountID, oldTime, newTime );

                if( groupNames == null ) { // nothing has to be updated if groupNames == null
                    return;
                }
                // retrieve roles map stored in BinaryData
                Map<String, Set<String>> map = loadRoleMap( cachedPersistence, accountID );
                // Example: the stored map is {ldap: [a]}, and the login comes through source LDAP
                // with roles [a, b]. The key is ldap, the old names [a] differ from the new ones,
                // so the map becomes {ldap: [a, b]} and is written back as UTF-8 JSON. The cached
                // keys are dropped, and the index receives [a] as old and [a, b] as new. Equal
                // sets return without writing.
                oldGroupNames = map.getOrDefault( systemPermission, Collections.emptySet() );
                if( groupNames.equals( oldGroupNames ) ) {
                    return;
                }
                map.put( systemPermission, groupNames );
                // now serialize back to the binary key
                byte[] data = new Json().toJson( map ).getBytes( StandardCharsets.UTF_8 );

                authGroupNamesCache.remove( accountID );
                cachedPersistence.saveBinaryData( accountID, ROLES_KEY.getKey(),
                    new FastByteArrayInputStream( data ), -1 );
                searchDataCache.userAuthGroupNamesUpdated( accountID, oldGroupNames, groupNames );
            }
        }
        // The group sync and the log entry happen after the lock, and only when the role map
        // changed.
        AuthGroupManager.getInstance().syncAuthGroupNames( oldGroupNames, groupNames );
        eventLogWrapper.log( UsersAndGroupsEventLog.UserDataChanged, accountID, userAccount.getDisplayName(), ROLES_KEY.getKey(), groupNames,
            oldGroupNames );
    }

    @Override
    public void clearUserAuthGroupNames( @Nonnull GUID accountID ) {
        // The current groups come from getAuthGroupsForUser, which may load them from the stored
        // role map. Their names are then removed from the index and synced against an empty set.
        final Set<UserGroupKey> groups = getAuthGroupsForUser( accountID );
        HashSet<String> oldAuthGroups = new HashSet<>();
        for( UserGroupKey key : groups ) {
            oldAuthGroups.add( key.getName() );
        }

        try( ThreadUtils.Semaphore lock = getAccountSemaphore( accountID ) ) {
            synchronized( lock ) {
                authGroupNamesCache.remove( accountID );
                searchDataCache.userAuthGroupNamesUpdated( accountID, oldAuthGroups, Collections.emptySet() );
            }
        }
        AuthGroupManager.getInstance().syncAuthGroupNames( oldAuthGroups, Collections.emptySet() );
    }

    @Override
    public @Nonnull LoginProcessor getNonSessionLoginProcessor( @Nonnull GUID accountID,
        @Nullable String loginID, @Nullable String loginSource ) {
        throwIfNull( accountID, "accountID" );
        rejectPrivilegedAccountId( accountID );

        // When loginID or loginSource is missing, the account's settings fill both in. The first
        // setting with a matching source wins, or simply the first setting when no source was
        // given; if nothing matches, the first setting is used. Example: source ldap with settings
        // [(db, u1), (ldap, u2)] gives (ldap, u2), while source sso gives (db, u1). A given
        // loginID is replaced as well. For an unknown account the values pass through unchanged,
        // possibly null.
        if( loginID == null || loginSource == null ) { // any login setting is fine
            UserAccount user = getUserAccount( accountID );
            if( user != null ) {
                List<LoginSettings> loginSettings = user.getLoginSettings();
                boolean found = false;
                for( LoginSettings s : loginSettings ) {
                    if( loginSource == null || loginSource.equals( s.getLoginSource() ) ) {
                        loginID = s.getLoginID();
                        loginSource = s.getLoginSource();
                        found = true;
                        break;
                    }
                }
                // fall back to the first login settings if none matches the login source
                if( !found && loginSettings.size() > 0 ) {
                    LoginSettings s = loginSettings.get( 0 );
                    loginID = s.getLoginID();
                    loginSource = s.getLoginSource();
                }
            }
        }
        return new NonSessionLoginProcessor( accountID, loginID, loginSource );
    }

    /**
     * LoginProcessor without a session for the given account and login settings.
     * @see #getNonSessionLoginProcessor(GUID, String, String)
     */
    public static class NonSessionLoginProcessor extends LoginProcessor {

        private GUID accountID;
        private String loginID;
        private String loginSource;

        /**
         * Passes null to the LoginProcessor constructor. It reports the given account ID and login
         * values and never supports roles, so userLoggedIn would leave the role map unchanged for
         * it.
         */
        NonSessionLoginProcessor( GUID accountID, String loginID, String loginSource ) {
            super( null );
            this.accountID = accountID;
            this.loginID = loginID;
            this.loginSource = loginSource;
        }

        @Override
        public GUID getUserAccountID() {
            return accountID;
        }

        @Override
        public boolean supportsRoles() {
            return false;
        }

        @Override
        public boolean isWebUserInRole( String name ) {
            return false;
        }

        @Override
        public @Nonnull String getLoginSource() {
           return loginSource;
        }

        @Override
        public String getLoginID() {
            return loginID;
        }
    }

    @Override
    public Set<GUID> getAuthGroupMemberIDs( String groupName ) {
        if( groupName == null ) {
            throw new IllegalArgumentException( "group name must not be null" );
        }
        // Names that are blank after trimming are rejected along with null ones; members are
        // looked up in the search index.
        if( groupName.trim().isEmpty() ) {
            throw new IllegalArgumentException( "group name must not be empty after trim" );
        }

        return awaitSearchEngine().findAuthGroupMembers( groupName );
    }

    @Override
    public @Nonnull Set<UserGroupKey> getAuthGroupsForUser( GUID accountID ) {
        throwIfNull( accountID, "accountID" );
        // Privileged and master accounts always get an empty set. For other accounts the cache is
        // checked once without the lock and again inside it, so only one thread loads and caches
        // the keys for an account; the cached set is unmodifiable.
        if( !PRIVILEGED_ACCOUNT_ID.equals( accountID ) && !MASTER_ACCOUNT_ID.equals( accountID ) ) {
            Set<UserGroupKey> groups = authGroupNamesCache.get( accountID );
            if( groups != null ) {
                return groups;
            }
            try( ThreadUtils.Semaphore lock = getAccountSemaphore( accountID ) ) {
                synchronized( lock ) {
                    groups = authGroupNamesCache.get( accountID );
                    if( groups != null ) {
                        return groups;
                    }
                    // Each stored name becomes a key of the authentication group type.
                    Set<String> groupNames = loadAuthGroupNames( cachedPersistence, accountID );
                    HashSet<UserGroupKey> keys = new HashSet<>( groupNames.size() );
                    for( String name : groupNames ) {
                        keys.add( UserGroupKey.of( name, UsersAndGroups.GROUPTYPE_AUTH ) );
                    }
                    groups = Collections.unmodifiableSet( keys );
                    authGroupNamesCache.put( accountID, groups );
                }
            }
            return groups;
        } else {
            return Collections.emptySet();
        }
    }

    @Override
    public @Nonnull List<LoginSettings> findConflictingLoginSettings( @Nonnull GUID accountID ) {
        // Checks the account's current settings against other active accounts; an unknown account
        // throws.
        UserAccount oldAccount = getUserAccount( accountID );
        ensureAccountExists( oldAccount, accountID );
        List<LoginSettings> loginSettings = oldAccount.getLoginSettings();
        return collectConflictingLoginSettings( accountID, loginSettings );
    }

    /**
     * Returns a subset of all given LoginSettings which any other user already has assigned.
     * @param accountID the assumed owner ID of loginSettings, which will be excluded in the result
     * @param loginSettings a list of input LoginSettings to test for non-assigned settings
     * @return a subset of input loginSettings which are already assigned to a another user.
     */
    private @Nonnull List<LoginSettings> collectConflictingLoginSettings(
            @Nonnull GUID accountID, @Nonnull List<LoginSettings> loginSettings ) {
        List<LoginSettings> conflicting = new ArrayList<>();
        UserSearchEngine engine = awaitSearchEngine();
        for( LoginSettings setting : loginSettings ) {
            SearchResult<GUID> result =
                engine.findActiveUserAccount( setting.getLoginSource(), setting.getLoginID() );
            // A setting conflicts when any active-account hit has a different ID. Example: a
            // single hit with the own ID, or no hits at all, is no conflict, because allMatch on
            // an empty stream is true; hits with the own ID and another ID are a conflict.
            if( !result.getEntries().stream().allMatch( r -> Objects.equals( r.getId(), accountID ) ) ) {
                conflicting.add( setting );
            }
        }
        return conflicting;
    }


    private void throwIfNull( Object obj, String msg ) {
        if( obj == null ) {
            throw new IllegalArgumentException( msg + " must not be null" );
        }
    }

    /**
     * The privileged account exists only in memory (see getUserAccount), so operations on stored
     * data reject its ID.
     */
    private static void rejectPrivilegedAccountId( GUID accountID ) {
        if( PRIVILEGED_ACCOUNT_ID.equals( accountID ) ) {
            throw new IllegalArgumentException(
                "operation is not allowed in case of ID which is reserved for privileged background processing" );
        }
    }

    /**
     * Callers pass null on purpose to reuse this localized does-not-exist error.
     */
    private static void ensureAccountExists( @Nullable UserAccount account, @Nonnull GUID accountID ) {
        if( account == null ) {
            throw new IllegalArgumentException( UsersAndGroups.MSG.getMsg( "error.accountDoesNotExist", accountID ) );
        }
    }

    /**
     * Package-visible, so other code in the package can lock the same per-account semaphore that
     * this class holds around persistence writes.
     */
    static @Nonnull ThreadUtils.Semaphore getAccountSemaphore( GUID accountID ) {
        return ThreadUtils.getSemaphore( accountID );
    }

    @Override
    public void hardReset() throws IOException {
        // Resets the stored data, drops all cached group keys and starts an asynchronous reindex;
        // getSearchEngine first waits for the search engine init if it is still running.
        cachedPersistence.hardReset();
        authGroupNamesCache.clear();
        getSearchEngine().reIndexAsync();
    }

    @Override
    public long getAccountFileSize( @Nonnull GUID accountId ) {
        return cachedPersistence.getAccountFileSize( accountId );
    }

    @Override
    public @Nonnull Iterator<Map.Entry<String, InputStream>> getBinaryDataIterator( @Nonnull GUID accountID ) {
        throwIfNull( accountID, "accountID" );
        rejectPrivilegedAccountId( accountID );

        // The iterator is created while the account semaphore is held, and the lock ends when the
        // method returns.
        try( ThreadUtils.Semaphore lock = getAccountSemaphore( accountID ) ) {
            synchronized( lock ) {
                return cachedPersistence.getBinaryDataIterator( accountID );
            }
        }
    }

    @Override
    public @Nonnull SearchResult<GUID> searchAsUser( @Nonnull String query, @Nonnull List<SearchExpression> forced,
        @Nonnull List<SearchExpression> boosted, int maxCount, @Nullable SearchID searchID ) {

        // Arguments are validated before the permission check, so invalid arguments throw even for
        // a caller who would otherwise get the empty result.
        validateSearchArguments( query, forced, boosted, maxCount );

        // A priv. user without the user mgmt perm will also get no entries
        SearchResult<GUID> blockedResult = new SearchResult<>( List.of(), false );

        // Callers without the users-and-groups manager permission get an empty, non-partial result
        // instead of an exception. The logged-in check comes after it.
        if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) ) {
            return blockedResult;
        }
        if( getCurrentUserAccountID() == null ) {
            throw new AccessDeniedException( BaseErrorCode.UserNotLoggedIn );
        }

        // use all tags which can be used for simple text search.
        Set<SearchTag> tags = new HashSet<>( getSearchEngine().getTags() );
        tags.removeIf( f -> !f.isTextSearchEnabled() );

        List<TokenMatcher<?>> customTokenMatcher = new ArrayList<>();
        List<TokenMatcher<GUID>> registeredTokenMatcher = getSearchEngine().getTokenMatcher();
        if( registeredTokenMatcher != null ) {
            customTokenMatcher.addAll( registeredTokenMatcher );
        }
        customTokenMatcher.removeIf( m -> !m.isTextSearchEnabled() );

        // here the query is handled as normal text input
        TextSearchCommandBuilder searchBuilder = new TextSearchCommandBuilder( tags, customTokenMatcher, query );
        SearchCommand searchCommand = searchBuilder.build();
        searchCommand.setID( searchID );
        searchCommand.setResultLimit( maxCount );
        // Forced terms are appended to the built expressions, and boosted terms are added as
        // boosting expressions, before the UserSearchFilter extensions may change the command.
        List<SearchExpression> searchTerms = searchCommand.getSearchExpression();
        searchTerms.addAll( forced );
        for( SearchExpression searchTerm : boosted ) {
            searchCommand.addBoostingExpression( searchTerm );
        }

        // allow other plugins to modify the search command (e.g. to remove/add additional search terms)
        DynamicExtensionManager.getInstance().get( UserSearchFilter.class ).forEach(
            filter -> filter.customizeUserSearch( searchCommand ) );

        if( searchTerms.isEmpty() ) {
            // no search at all should return all entries
            searchTerms.add( new SearchCondition( "useraccountdisplayname", SearchCondition.SearchTermOperator.StartsWith, "" ) );
        }
        // Listeners get an empty query together with the final expressions, limit and ID, since
        // the text has already been turned into expressions.
        eventDispatcher.dispatchEventAndWait( listener -> listener.beforeUserSearch(
            "", searchCommand.getSearchExpression(),
            searchCommand.getBoostingExpressions(), searchCommand.getResultLimit(), searchCommand.getID() ) );
        return awaitSearchEngine().search( searchCommand );
    }

    @Override
    public @Nonnull SearchResult<GUID> searchAsUser( @Nonnull SearchCommand searchCommand ) {

        // A priv. user without the user mgmt. perm will also get no entries
        SearchResult<GUID> blockedResult = new SearchResult<>( List.of(), false );

        if( !SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) ) {
            return blockedResult;
        }
        if( getCurrentUserAccountID() == null ) {
            throw new AccessDeniedException( BaseErrorCode.UserNotLoggedIn );
        }

        // use all tags which can be used for simple text search
        Set<SearchTag> tags = new HashSet<>();
        // Tags and token matchers set on the command are used when present; otherwise the engine's
        // registered ones are taken. Only the text-search-enabled ones then count as supported.
        if( searchCommand.getTags() == null ) {
            tags.addAll( getSearchEngine().getTags() );
        } else {
            tags.addAll( searchCommand.getTags() );
        }
        searchCommand.setTags( tags );
        List<TokenMatcher<GUID>> tokenMatcherFromSearchCommand = new ArrayList<>();
        if( searchCommand.getTokenMatcher() == null ) {
            List<TokenMatcher<GUID>> registeredTokenMatcher = getSearchEngine().getTokenMatcher();
            if( registeredTokenMatcher != null ) {
                tokenMatcherFromSearchCommand.addAll( registeredTokenMatcher );
            }
        } else {
            tokenMatcherFromSearchCommand.addAll( searchCommand.getTokenMatcher() );
        }
        searchCommand.setTokenMatcher( tokenMatcherFromSearchCommand );
        tags.removeIf( f -> !f.isTextSearchEnabled() );
        tokenMatcherFromSearchCommand.removeIf( f -> !f.isTextSearchEnabled() );

        // allow only search expressions with supported tags
        Set<String> supportedTags = new HashSet<>();
        tags.forEach( tag -> supportedTags.add( tag.getTag() ) );
        tokenMatcherFromSearchCommand.forEach( tag -> supportedTags.add( tag.getTag() ) );
        // A command that uses any tag outside that set gets the empty result instead of being
        // searched. The check runs before the UserSearchFilter extensions, so expressions they add
        // are not checked.
        if( hasUnsupportedSearchTags( searchCommand.getSearchExpression(), supportedTags ) ) {
            UsersAndGroups.LOGGER.debug( "SearchForUser with non supported tag " );
            return blockedResult;
        }

        // allow other plugins to modify the search command (e.g. to remove/add additional search terms)
        DynamicExtensionManager.getInstance().get( UserSearchFilter.class ).forEach(
            filter -> filter.customizeUserSearch( searchCommand ) );
        if( searchCommand.getSearchExpression().isEmpty() ) {
            // no search at all should return all entries
            searchCommand.getSearchExpression().add( new SearchCondition( "useraccountdisplayname", SearchCondition.SearchTermOperator.StartsWith, "" ) );
        }
        eventDispatcher.dispatchEventAndWait( listener -> listener.beforeUserSearch(
            "", searchCommand.getSearchExpression(),
            searchCommand.getBoostingExpressions(), searchCommand.getResultLimit(), searchCommand.getID() ) );
        return awaitSearchEngine().search( searchCommand );
    }

    /**
     * Checks if the searchExpresssion contain unsupported search tags.
     */
    @SuppressWarnings("unchecked")
    private boolean hasUnsupportedSearchTags( List<SearchExpression> searchExpresssion, Set<String> supportedTags ) {
        // Walks the expressions recursively. A SubtractSearchExpression is judged by its right
        // side only, a SearchCondition by its left operand and a nested list by its members; other
        // expression types pass. Example: with supported {email}, the list [email condition,
        // subtract whose right side is a phone condition] returns true.
        for( SearchExpression expression : searchExpresssion ) {
            if( expression instanceof SubtractSearchExpression ) {
                expression = ((SubtractSearchExpression)expression).getRight();
            }
            if( expression instanceof SearchCondition ) {
                if( !supportedTags.contains( ((SearchCondition)expression).getLeftOperand() ) ) {
                    return true;
                }
            } else if( expression instanceof List ) {
                if( hasUnsupportedSearchTags( (List<SearchExpression>)expression, supportedTags ) ) {
                    return true;
                }
            }
        }
        return false;
    }
}
