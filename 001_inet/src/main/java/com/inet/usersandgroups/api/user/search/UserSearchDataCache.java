package com.inet.usersandgroups.api.user.search;

import com.inet.error.ErrorCode;
import com.inet.field.Field;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.DynamicExtensionListener;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.api.user.persistence.UserPersistence;
import com.inet.usersandgroups.user.search.AuthGroupNameSearchTag;
import com.inet.usersandgroups.user.search.LastAccessSearchTag;
import com.inet.usersandgroups.user.search.LoginIdSearchTag;
import com.inet.usersandgroups.user.search.SearchTagActive;
import com.inet.usersandgroups.user.search.SearchTagLocked;
import com.inet.usersandgroups.user.search.SearchTagLoginSettings;
import com.inet.usersandgroups.user.search.SearchTagUserAccountDisplayName;
import com.inet.usersandgroups.user.search.SearchTagUserAccountId;
import com.inet.usersandgroups.user.search.SearchTagUserAccountType;
import com.inet.usersandgroups.user.search.SearchTagUserPermissions;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Search data cache implementation that returns a map of properties/search tags for user accounts.
 * 
 * 
 */
public class UserSearchDataCache extends AbstractSearchDataCache<GUID>
{
    /**
     * Builds the search index maps for user accounts from this persistence and notifies listeners
     * about account changes.
     */
    private UserPersistence persistence;

    private List<SearchTag> searchTags;

    private static Map<String, UserField> fieldsByKey;

    /**
     * The listener replaces fieldsByKey with a newly built map instead of changing the existing
     * one. It is invoked once right away, so fieldsByKey is filled before any instance uses it.
     */
    static
    {
        DynamicExtensionManager extensionManager = DynamicExtensionManager.getInstance();
        DynamicExtensionListener<UserField> listener = new DynamicExtensionListener<UserField>()
        {
            @Override
            public void valuesChanged( @Nonnull List<UserField> value )
            {
                Map<String, UserField> fields = new HashMap<>();
                for( UserField field : value )
                {
                    fields.put( field.getKey(), field );
                }
                fieldsByKey = fields;
            }
        };
        extensionManager.registerListener( UserField.class, listener );
        listener.valuesChanged( extensionManager.get( UserField.class ) );
    }

    /**
     * Creates the {@link UserSearchDataCache}.
     * 
     * @param persistence the {@link UserPersistence} used to load user accounts (not null)
     */
    public UserSearchDataCache( UserPersistence persistence )
    {
        if( persistence == null )
        {
            throw new IllegalArgumentException( "persistence must not be null" );
        }
        this.persistence = persistence;
    }

    /**
     * Returns the search tags of the registered user fields together with the built-in user account tags. Waits
     * until the plugin initialization has finished.
     * 
     * @return {@link SearchTag} list with all search tags
     */
    List<SearchTag> loadSearchTags()
    {
        // Polls every 10 ms until plugin initialization has finished, because the UserField
        // extensions may still be registering. An interrupt is rethrown through
        // ErrorCode.throwAny.
        while( searchTags == null && !ServerPluginManager.getInstance().isInitFinish() )
        {
            try
            {
                Thread.sleep( 10 );
            }
            catch( InterruptedException e )
            {
                throw ErrorCode.throwAny( e );
            }
        }

        // The list is built only once. Later changes to fieldsByKey do not alter the list that is
        // returned.
        if( searchTags == null )
        {
            // Only fields that declare a search tag contribute. The built-in account tags are
            // appended after them.
            List<SearchTag> tags = fieldsByKey.values()
                                              .stream()
                                              .filter( f -> f.getSearchTag() != null )
                                              .map( Field::getSearchTag )
                                              .collect( Collectors.toList() );

            tags.add( new SearchTagUserAccountId() );
            tags.add( new SearchTagActive() );
            tags.add( new SearchTagLocked() );
            tags.add( new SearchTagLoginSettings() );
            tags.add( new LoginIdSearchTag() );
            tags.add( new AuthGroupNameSearchTag() );
            tags.add( new SearchTagUserAccountType() );
            tags.add( new SearchTagUserPermissions() );
            tags.add( new LastAccessSearchTag() );
            tags.add( new SearchTagUserAccountDisplayName() );
            searchTags = Collections.unmodifiableList( tags );
        }
        return searchTags;
    }

    @Override
    public Map<String, Object> getCacheEntry( @Nonnull GUID id )
    {
        // Returns null for an unknown id. The map includes auth group names loaded through the
        // persistence.
        UserAccount userAccount = persistence.load( id );
        if( userAccount == null )
        {
            return null;
        }
        return toMap( userAccount, true );
    }

    @Override
    public Iterator<GUID> iterator()
    {
        return persistence.getUserAccountIdIterator();
    }

    /**
     * Needs to be called whenever a new user account has been added.
     * 
     * @param userAccount the {@link UserAccount} that has been created
     */
    public void userCreated( UserAccount userAccount )
    {
        GUID id = userAccount.getID();
        // Auth group names are not filled for created or updated accounts.
        Map<String, Object> map = toMap( userAccount, false );
        for( SearchDataCacheChangeListener listener : getListeners() )
        {
            listener.entryAdded( id, map );
        }
    }

    /**
     * Needs to be called whenever a user account has been removed.
     * 
     * @param userAccount the {@link UserAccount} that has been deleted
     * @param authGroupNames delivers the names of the authentication groups of the given user
     */
    public void userDeleted( UserAccount userAccount, Set<String> authGroupNames )
    {
        GUID id = userAccount.getID();
        // The caller supplies the auth group names here instead of having them read from the
        // persistence.
        Map<String, Object> map = new UserAccountMap( userAccount, fieldsByKey, authGroupNames );
        for( SearchDataCacheChangeListener listener : getListeners() )
        {
            listener.entryRemoved( id, map );
        }
    }

    /**
     * Needs to be called whenever a user account has been updated.
     * 
     * @param oldUserAccount the {@link UserAccount} before the update
     * @param newUserAccount the {@link UserAccount} after the update
     */
    public void userUpdated( UserAccount oldUserAccount, UserAccount newUserAccount )
    {
        GUID id = oldUserAccount.getID();
        Map<String, Object> oldMap = toMap( oldUserAccount, false );
        Map<String, Object> newMap = toMap( newUserAccount, false );
        for( SearchDataCacheChangeListener listener : getListeners() )
        {
            listener.entryChanged( id, oldMap, newMap );
        }
    }

    /**
     * Must be called after any user - auth group name relationship has been changed.
     * 
     * @param userAccountId The user account id to index
     * @param oldAuthGroupNames old value
     * @param newAuthGroupNames new value
     */
    public void userAuthGroupNamesUpdated( GUID userAccountId, Set<String> oldAuthGroupNames, Set<String> newAuthGroupNames )
    {
        // Listeners receive maps holding only the authgroupname key, so only that value changes in
        // the index.
        Map<String, Object> oldMap = Collections.<String, Object>singletonMap(
                                                                               "authgroupname",
                                                                               oldAuthGroupNames );
        Map<String, Object> newMap = Collections.<String, Object>singletonMap(
                                                                               "authgroupname",
                                                                               newAuthGroupNames );

        for( SearchDataCacheChangeListener listener : getListeners() )
        {
            listener.entryChanged( userAccountId, oldMap, newMap );
        }
    }

    /**
     * Index last access for user account
     * 
     * @param userAccountId The user account id to index
     * @param oldLastAccessValue old value
     * @param newLastAccessValue new value
     */
    public void userAccountLastAccessUpdated( GUID userAccountId, long oldLastAccessValue, long newLastAccessValue )
    {
        // As with auth group names, only the lastaccess key is sent to listeners.
        Map<String, Object> oldMap = Collections.<String, Object>singletonMap(
                                                                               "lastaccess",
                                                                               oldLastAccessValue );
        Map<String, Object> newMap = Collections.<String, Object>singletonMap(
                                                                               "lastaccess",
                                                                               newLastAccessValue );

        for( SearchDataCacheChangeListener listener : getListeners() )
        {
            listener.entryChanged( userAccountId, oldMap, newMap );
        }
    }

    protected @Nonnull Map<String, Object> toMap( UserAccount userAccount, boolean fillAuthGroupNames )
    {
        // The persistence is passed only when auth group names are requested, and null otherwise.
        return new UserAccountMap( userAccount, fieldsByKey, fillAuthGroupNames ? persistence : null );
    }

    /**
     * Indexes all permissions for the master account.
     */
    public void indexAllPermissionsForMasterUser()
    {
        // The old map is empty, so every Permission value is reported as newly added for the
        // master account.
        Map<String, Object> oldMap = Collections.emptyMap();
        Map<String, Object> newMap = Collections.<String, Object>singletonMap(
                                                                               "permissions",
                                                                               new HashSet<>( Arrays.asList( Permission.values() ) ) );
        for( SearchDataCacheChangeListener listener : getListeners() )
        {
            listener.entryChanged( UserManager.MASTER_ACCOUNT_ID, oldMap, newMap );
        }
    }

}
