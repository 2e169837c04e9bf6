package com.inet.usersandgroups.api.user;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.config.ConfigurationManager;
import com.inet.field.FieldManager;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.DynamicExtension;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.search.veto.UserSearchIndexVetoPower;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.SessionLocal;
import com.inet.usersandgroups.api.DefaultUserManagerFactory;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserManagerFactory;
import com.inet.usersandgroups.user.search.SearchTagActive;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The interface for managing (CRUD) user accounts.
 */
public abstract class UserManager
    implements FieldManager<GUID>, AuthGroupMembersProvider
{

    /**
     * Constant for the ID of the privileged account. There is by default only one privileged account. This is a kind of
     * system-wide super user, which can do everyhing.
     */
    public static final GUID PRIVILEGED_ACCOUNT_ID = GUID.valueOf("privilegedxdp8fp4k2oym5pv");

    /**
     * Constant for the ID of the master account. There is by default only one master account. This is a system account.
     * Don't use this account for direct work, only for internal system work!
     */
    public static final GUID MASTER_ACCOUNT_ID = GUID.valueOf("sys06h5v2a7d2o4ca4vgxwj2l");

    /**
     * Constant for the ID of the recovery account. The recovery account is only available in recovery mode otherwise
     * the account is treated as simple disabled account.
     */
    public static final GUID RECOVERY_ACCOUNT_ID = GUID.valueOf("sys09vx03y1xv4fnvrp23ixzl");

    /**
     * holder class for creating and loading the defaultInstance only if needed
     */
    private static class UserManagerHolder
    {

        /**
         * Declaration order matters: createManager2(true) reads defaultInstance, so this field
         * must be initialized first. If the two fields were swapped, the recovery-enabled instance
         * would be null in help center mode and in normal mode. Class initialization of this
         * holder runs once, on the first read of either field.
         */
        @Nonnull
        private static UserManager defaultInstance = createManager2(false);

        /**
         * In help center mode and normal mode this is the same object as defaultInstance. Only in
         * recovery mode is it a separate manager.
         */
        @Nonnull
        private static UserManager recoveryEnabledInstance = createManager2(true);

        /**
         * Builds one of the two holder instances. The recoveryEnabled flag selects which holder
         * field is being built, not only the factory argument.
         */
        private static @Nonnull UserManager createManager2(boolean recoveryEnabled)
        {
            if( ConfigurationManager.isHelpCenterMode() )
            {
                // Help center mode never uses the plugin factory. Both fields end up holding the
                // one default manager, which was created with recovery off.
                return recoveryEnabled ? defaultInstance : createDefaultManager();
            }
            if( ConfigurationManager.isRecoveryMode() )
            {
                // Recovery mode is the only case with two distinct managers. The plain instance is
                // the default manager, and the recovery-enabled one comes from the plugin factory
                // with recovery on.
                return (recoveryEnabled ? createPluginManager(recoveryEnabled) : createDefaultManager());
            }
            // Normal mode shares a single plugin manager, created with recovery off, for both
            // fields.
            return recoveryEnabled ? defaultInstance : createPluginManager(recoveryEnabled);
        }

        private static @Nonnull UserManager createDefaultManager()
        {
            // No search index veto is passed here, unlike in createPluginManager, so vetoPower has
            // no handle on this manager's index.
            return new DefaultUserManagerFactory().createManager(false, null);
        }

        private static @Nonnull UserManager createPluginManager(boolean recoveryEnabled)
        {
            // The null check below handles a null return, used when no plugin provides a factory.
            UserManagerFactory factory = ServerPluginManager.getInstance().getOptionalInstance(UserManagerFactory.class);
            if( factory == null )
            {
                // Without a plugin factory, the default factory still gets the recovery flag and
                // the veto below.
                factory = new DefaultUserManagerFactory();
            }

            // Passing the shared veto lets vetoPower switch this manager's search index on and
            // off. userSearchIndexVeto is already set, because the outer class is initialized
            // before any caller can reach the holder.
            return factory.createManager(recoveryEnabled, userSearchIndexVeto);
        }

    }

    /**
     * The current user ID has three levels. This per-session value is the middle level.
     */
    private static final SessionLocal<GUID> accountSessionLocal = new SessionLocal<>();

    /**
     * The thread level is set only through setThreadAccountID. While it is set, it wins over the
     * session and global values, and setCurrentUserAccountID refuses to run.
     */
    private static final ThreadLocal<GUID> accountThreadLocal = new ThreadLocal<>();

    /**
     * The lowest-priority fallback, shared by all threads. It is a plain static field with no
     * synchronization.
     */
    private static GUID globalAccountID;

    /**
     * A veto for completely disabling the search index.
     */
    @Nonnull
    private static SearchIndexVeto userSearchIndexVeto = new SearchIndexVeto( "User Account Search Index" );

    /**
     * Must stay declared after userSearchIndexVeto, because static initializers run in textual
     * order and the veto is passed in here.
     */
    @Nonnull
    private static UserSearchIndexVetoPower vetoPower = new UserSearchIndexVetoPower( userSearchIndexVeto, () -> {
                                                          // initialize both instances before opening the veto
                                                          getInstance();
                                                          // Reading the second getter forces the holder class
                                                          // to load, which creates both managers in one step.
                                                          getRecoveryEnabledInstance();
                                                      } );

    /**
     * Get the power to turn off the user search index.
     *
     * @return the power.
     */
    public static @Nonnull UserSearchIndexVetoPower getVetoPower()
    {
        return vetoPower;
    }

    /**
     * All fields that a customer can add to a {@link UserAccount}. This does not apply to the {@link UserField#FULLNAME}
     * and {@link UserField#EMAIL}, because they must also exist on the groups. Default fields can not be added or
     * removed dynamically.
     */
    private static final DynamicExtension<UserField> userFieldExtension = new DynamicExtension<>( UserField.class );

    /**
     * A plain static flag. Its only job is to skip repeated plugin lookups, and the lookup keeps
     * no result.
     */
    private static boolean initialized;

    /**
     * Called at the top of both instance getters, so the plugin lookup happens before the holder
     * class first creates managers.
     */
    private static void ensureInitialized()
    {
        if( initialized )
        {
            return;
        }
        // look up the plugin factory once before the holder class is used; the result is not needed
        ServerPluginManager.getInstance().getOptionalInstance( UserManagerFactory.class );
        // Set only after the lookup returns. If the lookup throws, the next call tries it again.
        initialized = true;
    }

    /**
     * Get the user manager instance.
     *
     * @return the manager instance.
     */
    public static @Nonnull UserManager getInstance()
    {
        ensureInitialized();
        // The first call triggers holder initialization, which builds both managers, not just this
        // one.
        return UserManagerHolder.defaultInstance;
    }

    /**
     * Get the user manager instance that was created with recovery enabled.
     * 
     * @return the manager instance.
     * @see UserManagerFactory#createManager(boolean, SearchIndexVeto)
     */
    public static @Nonnull UserManager getRecoveryEnabledInstance()
    {
        ensureInitialized();
        return UserManagerHolder.recoveryEnabledInstance;
    }

    /**
     * Create a user account.
     *
     * @param type the type of the new user account.
     * @param userData the user data from the new user account.
     * @return the created user-account.
     * @throws IllegalArgumentException if the user account cannot be created because of empty user fields or if the
     *             {@link UserField#USERNAME} field already belongs to another user account.
     */
    @Nonnull
    public abstract UserAccount createUserAccount( @Nonnull UserAccountType type, @Nonnull MutableUserData userData );

    /**
     * Create a user account with a login setting.<br>
     * The login setting is added first to be able to ensure that no additional user account is created if the
     * additional login setting is conflicting (for example add the same domain user several times).<br>
     * This parameter is only a convenient method and is equal to ensure that no conflicting login setting is found with
     * {@link #findConflictingLoginSettings(GUID)} before adding the login to a newly created user account.
     * 
     * @param type the type of the new user account.
     * @param userData the user data from the new user account.
     * @param loginSetting the login setting to add (not null)
     * @return the created user-account.
     * @throws IllegalArgumentException if the user account cannot be created because of empty user fields or if the
     *             {@link UserField#USERNAME} field already belongs to another user account.
     */
    public UserAccount createUserAccount( @Nonnull UserAccountType type,
                                          @Nonnull MutableUserData userData,
                                          @Nonnull LoginSettings loginSetting )
    {
        // The account exists from this point on. Any failure below must therefore remove it again,
        // so that no account is left without its login.
        UserAccount account = createUserAccount( type, userData );
        try
        {
            List<LoginSettings> loginSettingsList = new ArrayList<>();
            loginSettingsList.add( loginSetting );
            // Nothing is removed, and listeners are notified through the three-argument overload.
            updateLoginSettings( account.getID(), loginSettingsList, Collections.emptyList() );
        }
        catch( RuntimeException e )
        {
            // cleanup if create with login failed
            try
            {
                // A failure while deleting must not replace the original exception, so it is
                // attached to that exception instead.
                deleteUserAccount( account.getID() );
            }
            catch( Exception de )
            {
                // Throwable.addSuppressed throws IllegalArgumentException when an exception is
                // passed to itself. This happens if the same instance is thrown again during the
                // cleanup.
                if( e != de )
                {
                    e.addSuppressed( de );
                }
            }
            // The cleanup covers only RuntimeException. Errors pass through and leave the created
            // account in place.
            throw e;
        }

        // The account is read again so the returned object includes the login setting that was
        // just added. The object from the first step was taken before that.
        return getUserAccount( account.getID() );
    }

    /**
     * Update the user data of a user account.
     *
     * @param userAccountID the ID of the user account.
     * @param userData the new user data.
     * @throws IllegalArgumentException if the user account cannot be updated because of empty user fields or if the
     *             {@link UserField#USERNAME} field already belongs to another user account.
     */
    public abstract void updateUserData( @Nonnull GUID userAccountID, @Nonnull MutableUserData userData );

    /**
     * Update the user data of a user account.
     *
     * @param userId the user ID to update the field value
     * @param field the field to update
     * @param valueUpdate required object to calculation new value based on old value
     * @param <VALUE> the type of the field value
     * @throws IllegalArgumentException if the user account cannot be updated because of empty user fields or if the
     *             {@link UserField#USERNAME} field already belongs to another user account.
     */
    public abstract <VALUE> void updateUserData( @Nonnull GUID userId,
                                                 @Nonnull UserField<VALUE> field,
                                                 @Nonnull Function<VALUE, VALUE> valueUpdate );

    /**
     * Add and remove login settings of a user account and notify the listeners.
     * 
     * @param userAccountID the id of the used account
     * @param settingsToAdd the added login settings
     * @param settingsToRemove the removed login settings
     * @throws IllegalArgumentException if the types of the login settings are not know/supported or if an array element
     *             is null.
     * @throws NullPointerException if one of the given lists is null;
     */
    public void updateLoginSettings( @Nonnull GUID userAccountID,
                                     @Nonnull List<@Nonnull LoginSettings> settingsToAdd,
                                     @Nonnull List<@Nonnull LoginSettings> settingsToRemove )
    {
        // The public overload always notifies listeners.
        updateLoginSettings( userAccountID, settingsToAdd, settingsToRemove, true );
    }

    /**
     * Update the login settings of a user account.
     *
     * @param userAccountID the id of the used account
     * @param settingsToAdd the added login settings
     * @param settingsToRemove the removed login settings
     * @param notifyListeners whether to notify listeners of the change
     * @throws IllegalArgumentException if a login of a removed settings did not exist. Either by removing a login that
     *             is currently not set, or that is already specified as new setting. If the types of the login settings
     *             are not know/supported or if an array element is null.
     * @throws NullPointerException if one of the given lists is null;
     */
    public abstract void updateLoginSettings( @Nonnull GUID userAccountID,
                                              @Nonnull List<@Nonnull LoginSettings> settingsToAdd,
                                              @Nonnull List<@Nonnull LoginSettings> settingsToRemove,
                                              boolean notifyListeners );

    /**
     * Update the permissions of a user account.
     *
     * @param userAccountID the id of the used account
     * @param permissionsToAdd the added permissions
     * @param permissionsToRemove the removed permissions
     * @throws IllegalArgumentException if all permissions must be available
     */
    public abstract void updateUserPermissions( @Nonnull GUID userAccountID,
                                                @Nonnull Set<@Nonnull Permission> permissionsToAdd,
                                                @Nonnull Set<@Nonnull Permission> permissionsToRemove );

    /**
     * Deletes the values of all user accounts for the removed custom fields.
     * 
     * @param removedCustomFields the configuration of the specified fields must be already removed from the
     *            configuration. The usage in forms can be already removed.
     */
    public abstract void deleteValuesOfRemovedCustomFields( @Nonnull List<UserField<?>> removedCustomFields );

    /**
     * Deletes the given user accout from the cache and persistence.
     *
     * @param userAccountID the GUID of the used account
     */
    public abstract void deleteUserAccount( @Nonnull GUID userAccountID );

    /**
     * Activate a user account.
     *
     * @param userAccountID the id of the used account
     */
    public abstract void setUserAccountActive( @Nonnull GUID userAccountID );

    /**
     * Activate an user account.
     * <p>
     * Do not change the state of system accounts like:
     * <ul>
     * <li>{@link UserManager#MASTER_ACCOUNT_ID}</li>
     * <li>{@link UserManager#RECOVERY_ACCOUNT_ID}</li>
     * </ul>
     * </p>
     *
     * @param userAccountID the id of the used account
     */
    public void activateUserAccount( @Nonnull GUID userAccountID )
    {
        setUserAccountActive( userAccountID );
    }

    /**
     * Deactivate a user account.
     *
     * @param userAccountID the id of the used account
     * @throws IllegalArgumentException if the user account can't be inactive
     */
    public abstract void setUserAccountInactive( @Nonnull GUID userAccountID );

    /**
     * Deactivate a user account.
     * <p>
     * Only the {@link com.inet.permissions.UserAccountPermission.TYPE type} {@link UserAccountType#Default} can be
     * deactivated. The state of system accounts like:
     * <ul>
     * <li>{@link UserManager#MASTER_ACCOUNT_ID}</li>
     * <li>{@link UserManager#RECOVERY_ACCOUNT_ID}</li>
     * </ul>
     * will not be changed.
     *
     * @param userAccountID the id of the used account
     */
    public void deactivateUserAccount( @Nonnull GUID userAccountID )
    {
        setUserAccountInactive( userAccountID );
    }

    /**
     * Obtains the binary data of the key. Be sure to close the stream if you finished reading.
     *
     * @param userID the user id
     * @param key the key from the binary data
     * @return the stream of the binary data or null if not found
     */
    @Nullable
    public abstract InputStream getBinaryData( @Nonnull GUID userID, @Nonnull BinaryDataKey key );

    /**
     * Save the binary data for a given user id
     *
     * @param userID the user id
     * @param key the key from the binary data
     * @param data the binary data as stream
     * @param size the length of the input stream
     */
    public abstract void storeBinaryData( @Nonnull GUID userID,
                                          @Nonnull BinaryDataKey key,
                                          @Nonnull InputStream data,
                                          int size );

    /**
     * Deletes binary data for a given user id
     *
     * @param userID the user id
     * @param key the key from the binary data
     */
    public abstract void deleteBinaryData( @Nonnull GUID userID, @Nonnull BinaryDataKey key );

    /**
     * Get a {@link LoginProcessor} for this user. The caller must not replace or remove any user login settings while
     * this {@link LoginProcessor} operates. This method must be used very carful!
     * 
     * @param loggedInUserID The user for which a {@link LoginProcessor} is requested.
     * @return the processor.
     */
    public @Nonnull LoginProcessor getNonSessionLoginProcessor( @Nonnull GUID loggedInUserID )
    {
        // No login ID or source is passed on, so any login setting of the user is used.
        return getNonSessionLoginProcessor( loggedInUserID, null, null );
    }

    /**
     * Get a {@link LoginProcessor} for this user. The caller must not replace or remove any user login settings while
     * this {@link LoginProcessor} operates. This method must be used very carful!
     * 
     * @param loggedInUserID The user for which a {@link LoginProcessor} is requested.
     * @param loginID the login ID of a login setting of the user, or null for any
     * @param loginSource the login source of a login setting of the user, or null for any
     * @return the processor.
     */
    public abstract @Nonnull LoginProcessor getNonSessionLoginProcessor( @Nonnull GUID loggedInUserID,
                                                                         @Nullable String loginID,
                                                                         @Nullable String loginSource );

    /**
     * Get the user account.
     *
     * @param userAccountID the id of the used account.
     * @return the user account or null if the account does not exists
     */
    public abstract @Nullable UserAccount getUserAccount( @Nonnull GUID userAccountID );

    /**
     * Get the user account.
     *
     * @param userAccountID the id of the used account.
     * @param fromSessionCache ignored, use {@link #getUserAccount(GUID)}
     * @return the user account or null if the account does not exists
     * @deprecated use {@link #getUserAccount(GUID)}
     */
    @Deprecated
    public UserAccount getUserAccount( @Nonnull GUID userAccountID, boolean fromSessionCache )
    {
        // The flag is ignored, so both overloads behave the same way.
        return getUserAccount( userAccountID );
    }

    /**
     * Get a list of user accounts.
     *
     * @param userAccountIDs the IDs of the requested user accounts.
     * @return a list with the user accounts
     */
    @Nonnull
    public abstract List<@Nonnull UserAccount> getUserAccounts( @Nonnull List<@Nonnull GUID> userAccountIDs );

    /**
     * Gets the iterator over user IDs ({@link GUID}).
     *
     * @see #getIteratorOverUserAccountIDs(BinaryDataKey)
     * @return the iterator
     */
    @Nonnull
    public Iterator<GUID> getIteratorOverUserAccountIDs()
    {
        // A null key selects plain GUID iteration rather than account instances.
        return getIteratorOverUserAccountIDs( null );
    }

    /**
     * Gets the iterator for user IDs or accounts for the given dataKey. If the dataKey is {@link UserBinaryDataKey#USER_ACCOUNT}
     * user {@link UserAccount} instances are created using the current values of the three user accounts fields
     * {@link UserField#FULLNAME}, {@link UserField#USERNAME}, {@link UserField#EMAIL}. To create the {@link UserAccount}
     * instances the cache and database is used where the three fields are read out of. If the cache does not contain
     * a certain {@link UserAccount}, it will create a new one.
     * <p>
     * The iterator uses memory paging to avoid to have all entries in memory as a whole but only the already iterated.
     * Using this method is efficient and save for performance reasons if working with large amount of data.
     *
     * @param dataKey the key (may be null for retrieving users the result is a {@link GUID} iterator, in all other
     *            cases a {@link UserAccount} iterator.
     * @return the iterator.
     */
    @Nonnull
    public abstract Iterator<GUID> getIteratorOverUserAccountIDs( @Nullable BinaryDataKey dataKey );

    /**
     * Gets the iterator over all binary data entries of the given user.
     * <p>
     * The iterator uses memory paging to avoid to have all entries in memory as a whole but only the already iterated.
     * Using this method is efficient and save for performance reasons if working with large amount of data.
     *
     * @param userId the ID of the user.
     * @return the iterator.
     */
    @Nonnull
    public abstract Iterator<Map.Entry<String, InputStream>> getBinaryDataIterator( @Nonnull GUID userId );

    /**
     * Register an user-event listener. If it is already registered, the second registration is ignored.
     *
     * @param userEventListener the listener
     */
    public abstract void registerListener( @Nonnull UserEventListener userEventListener );

    /**
     * Remove an listener.
     *
     * @param userEventListener the listener
     */
    public abstract void unregisterListener( @Nonnull UserEventListener userEventListener );

    /**
     * Get a modifiable list with all default fields and the added fields from external jars. This is no
     * static list. Registering fields will update this list.
     *
     * @return a modifiable list with all fields
     * @param <VALUE> the type of the fieldInfo in the list
     */
    @SuppressWarnings( "unchecked" )
    public static <VALUE> List<UserField<VALUE>> getAllFields()
    {
        // The double cast through List<?> only retypes the list; nothing is checked. A caller
        // choosing the wrong VALUE gets a ClassCastException only later, when it uses a value.
        return (List<UserField<VALUE>>)(List<?>)userFieldExtension.get();
    }

    /**
     * Gets a field by name
     *
     * @param key the name of the field
     * @param <T> the type of the value. This parameter is only for cast.
     * @return the field or null if not exists
     */
    public abstract <T extends Object> @Nullable UserField<T> getField( @Nonnull String key );

    /**
     * Searches for entries in the index.
     *
     * @param searchTerm the search term, may be null
     * @param filters filters for the search tokens, may be null
     * @param sortTerms the sort order, if null undefined
     * @param maximum the maximum, if &lt;= 0 unlimited
     * @param searchID an id for paging the search, if null no paging
     * @return the search result
     */
    @Nonnull
    public abstract SearchResult<GUID> search( @Nonnull String searchTerm,
                                               @Nonnull List<SearchExpression> filters,
                                               @Nonnull List<SearchExpression> sortTerms,
                                               int maximum,
                                               @Nullable SearchID searchID );

    /**
     * Searches for entries in the index with optional tokens and result matchers
     *
     * @param searchTerm the search term, may be null
     * @param filters filters for the search tokens, may be null
     * @param sortTerms the sort order, if null undefined
     * @param maximum the maximum, if &lt;= 0 unlimited
     * @param searchID an id for paging the search, if null no paging
     * @param tokens an optional list of tokens
     * @param matchers an optional list of matchers
     * @return the search result
     */
    @Nonnull
    public abstract SearchResult<GUID> search( @Nonnull String searchTerm,
                                               @Nonnull List<SearchExpression> filters,
                                               @Nonnull List<SearchExpression> sortTerms,
                                               int maximum,
                                               @Nullable SearchID searchID,
                                               @Nonnull Set<SearchTag> tokens,
                                               @Nullable List<TokenMatcher<GUID>> matchers );

    /**
     * Searches for entries from the index and filters the results to remove users the caller should not know about.
     *
     * @see #search(String, List, List, int, SearchID)
     * @param searchTerm the search term, may be null
     * @param filters filters for the search tokens, may be null
     * @param sortTerms the sort order, if null undefined
     * @param maximum the maximum, if &lt;= 0 unlimited
     * @param searchID an id for paging the search, if null no paging
     * @return the search result
     */
    @Nonnull
    public abstract SearchResult<GUID> searchAsUser( @Nonnull String searchTerm,
                                               @Nonnull List<SearchExpression> filters,
                                               @Nonnull List<SearchExpression> sortTerms,
                                               int maximum,
                                               @Nullable SearchID searchID );

    /**
     * Searches for entries from the index and filters the results to remove users the caller should not know about.
     * 
     * @param searchCommand the search criteria
     * @return the search result
     */
    @Nonnull
    public abstract SearchResult<GUID> searchAsUser(@Nonnull SearchCommand searchCommand);
    
    /**
     * Search for a user account. If no account can be found, null will be returned.
     *
     * @param userName the name of the wanted user account
     * @param domain The domain name. May be null to check for local user first. Then for any domains.
     * @return the found user account or null
     */
    @Nullable
    public abstract UserAccount findActiveUserAccount( @Nonnull String userName, @Nonnull String domain );

    /**
     * Returns the search engine of the user index.
     *
     * @return the index
     */
    @Override
    public abstract @Nonnull IndexSearchEngine<@Nonnull GUID> getSearchEngine();

    /**
     * Finds any conflicting login settings.
     * 
     * @param userID The ID of the user account to look for.
     * @return a list of conflicting login settings
     */
    @Nonnull
    public abstract List<LoginSettings> findConflictingLoginSettings( @Nonnull GUID userID );

    /**
     * The number of index entries (each index entry should be a member).
     * 
     * @return the number of index entries.
     */
    public int getIndexCount()
    {
        // Counts every ID in the index, active or not.
        return getSearchEngine().getIndexCountOfIDs();
    }

    /**
     * The number of active index entries (each index entry should be one active member).
     * 
     * @return the number of index entries.
     */
    public int getActiveIndexCount()
    {
        // Runs a full search on the active tag with the string form of true, then counts the hits.
        // No paging limit is passed, so the cost grows with the number of active users.
        return getSearchEngine()
                               .simpleSearch( new SearchCommand( "active",
                                                                 SearchCondition.SearchTermOperator.Equals,
                                                                 SearchTagActive.valueAsString( true ) ) )
                               .size();
    }

    /**
     * Set the userAccountID for the current user.
     *
     * @param userAccountID the userAccountID
     * @throws IllegalStateException if there is a {@link UserAccountScope} and this method will be called for a thread
     *             related context
     */
    public void setCurrentUserAccountID( @Nullable GUID userAccountID )
    {
        // Logging in while a thread-level scope is active is rejected. Otherwise the session value
        // would be hidden by the scope value and would silently take effect later.
        if( accountThreadLocal.get() != null )
        {
            throw new IllegalStateException( "Login inside of an UserAcountScope block is forbidden." );
        }
        // Writes only the session level. A set thread value still wins over it in
        // getCurrentUserAccountID().
        accountSessionLocal.set( userAccountID );
    }

    @Nullable
    GUID setThreadAccountID( @Nullable GUID userAccountID )
    {
        // The previous value is returned so the caller can put it back when its scope ends.
        // Passing null clears the thread level.
        GUID lastID = accountThreadLocal.get();
        accountThreadLocal.set( userAccountID );
        return lastID;
    }

    @Nullable
    GUID getThreadAccountID()
    {
        return accountThreadLocal.get();
    }

    /**
     * Get the userAccountID and has prio over {@link #setCurrentUserAccountIDForAllThreads(GUID)}
     *
     * @return The ID or null for unlogged
     */
    public @Nullable GUID getCurrentUserAccountID()
    {
        // Resolution order is thread value, then session value, then the global value, so the
        // global value counts only when both others are null.
        GUID localAccountID = accountThreadLocal.get();
        // UserAccountScope has priority
        if( localAccountID == null )
        {
            localAccountID = accountSessionLocal.get();
            if( localAccountID == null )
            {
                localAccountID = globalAccountID;
            }
        }
        // The comparison is by reference, so only the SYSTEM_ACCOUNT_ID instance itself is
        // reported as null (not logged in). A distinct but equal GUID is returned as it is.
        return localAccountID == UserAccountScope.SYSTEM_ACCOUNT_ID ? null : localAccountID;
    }

    /**
     * Get the userAccountID. If a session value is used, the session must be running in this thread.
     *
     * @param session the session to get the user account id
     * @return The ID or null for unlogged
     */
    public @Nullable GUID getCurrentUserAccountID( @Nullable BaseRunnableSession session )
    {
        // This overload puts the global value first and never looks at the thread level or at the
        // system account mapping. Its priority order is therefore the reverse of the no-argument
        // version.
        if( globalAccountID != null )
        {
            return globalAccountID;
        }
        // With a null session, the current thread's session value is read.
        return session != null ? session.getSessionValue( accountSessionLocal ) : accountSessionLocal.get();
    }

    /**
     * Set the userAccountID for an given session.
     *
     * @param session the session to set the user account id
     * @param userAccountID the userAccountID
     */
    public void setCurrentUserAccountID( @Nonnull BaseRunnableSession session, @Nullable GUID userAccountID )
    {
        session.setSessionValue( accountSessionLocal, userAccountID );
    }

    /**
     * Read the current user and make some reactions if the session start belongs to the last session ( e.g.
     * "has rights to use this session").
     * 
     * @return the account if it can be obtained
     */
    public @Nullable UserAccount getCurrentUserAccount()
    {
        GUID currentUserID = getCurrentUserAccountID();
        if( currentUserID != null )
        {
            UserAccount ac = getUserAccount( currentUserID );
            if( ac != null )
            {
                // An active account is returned at every level.
                if( ac.isActive() )
                {
                    return ac;
                }
                // Inside a thread-level scope, an inactive account is still returned, and no
                // logout happens.
                if( accountThreadLocal.get() != null )
                {
                    return ac;
                }
            }

            // Outside a scope, a missing or inactive account ends the login. The session ID is
            // cleared, and the login manager is told that the user logged out. Clearing the ID
            // cannot throw here, because the thread level has just been checked to be null.
            if( accountThreadLocal.get() == null )
            {
                setCurrentUserAccountID( null );
                LoginManager.userLoggedOut( null, null );
            }
            // Reading the holder field forces both managers to be created. Because of the holder
            // wiring, only a separate recovery-mode manager enters this branch, and it also
            // returns null after the logout has already happened.
            if( this != UserManagerHolder.defaultInstance )
            {
                return null;
            }
        }
        return null;
    }

    /**
     * Set the userAccountID for all threads. If set {@link #getCurrentUserAccountID()} always responses this value.
     *
     * @param userAccountID the userAccountID
     */
    public void setCurrentUserAccountIDForAllThreads( @Nullable GUID userAccountID )
    {
        // A non-null value is returned by getCurrentUserAccountID(session) before anything else.
        // getCurrentUserAccountID() uses it only when the thread and session values are both null.
        // Passing null removes the fallback.
        globalAccountID = userAccountID;
    }

    /**
     * Not supported by this implementation; always throws {@link UnsupportedOperationException}.
     * 
     * @throws IOException declared for implementations that persist data
     */
    public void hardReset() throws IOException
    {
        // Subclasses that support a reset must override this method.
        throw new UnsupportedOperationException();
    }

    /**
     * Size of on disk user account file in bytes.
     *
     * @param userAccountID the id of the required account
     * @return the amount of on disk data of the account
     */
    public abstract long getAccountFileSize( @Nonnull GUID userAccountID );

    /**
     * Reset the authorization group names to empty value.
     * 
     * @param userID The id of user.
     */
    public abstract void clearUserAuthGroupNames( @Nonnull GUID userID );

    /**
     * Gets the user account with a certain user ID if access to this user is allowed
     *
     * @param userId the id of the user
     * @return the user account (null if account does not exist or caller is not allowed to access this user)
     */
    public @Nullable UserAccount getUserAccountAsUser( @Nonnull GUID userId )
    {
        // A missing account returns null before any filter runs.
        UserAccount account = getUserAccount( userId );
        if( account == null )
        {
            return null;
        }
        // Every registered filter is asked in turn, and a filter refuses access by throwing. That
        // exception reaches the caller instead of producing null. With no filters registered, the
        // account is returned unchanged.
        DynamicExtensionManager.getInstance()
                .get( UserSearchFilter.class )
                .forEach( filter -> filter.checkCanSeeUserDetails( account ) );
        return account;
    }
}
