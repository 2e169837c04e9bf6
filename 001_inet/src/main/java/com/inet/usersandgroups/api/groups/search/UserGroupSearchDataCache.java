package com.inet.usersandgroups.api.groups.search;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.groups.search.MemberIdSearchTag;
import com.inet.usersandgroups.groups.search.SearchTagGroupActive;
import com.inet.usersandgroups.groups.search.SearchTagGroupName;
import com.inet.usersandgroups.groups.search.SearchTagGroupPermissions;
import com.inet.usersandgroups.groups.search.SearchTagGroupType;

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
 * Provider for user group data. Based on the user group data the "cache entries" required for the "idx" database and
 * for the actual search via indexsearchengine (SearchDataCache) are generated.
 *
 * This class adds the listener aware framework to report on user group changes.
 *
 */
public class UserGroupSearchDataCache extends AbstractSearchDataCache<GUID>
{

    private Map<GUID, UserGroupInfo> groupInfoCache;

    private List<UserGroupField<Object>> userGroupFields;

    private List<SearchTag> searchTags;

    /**
     * @param groupInfoCache the group infos by group ID, must not be null
     * @param userGroupFields the group fields, must not be null
     */
    public UserGroupSearchDataCache( Map<GUID, UserGroupInfo> groupInfoCache, //
                                     List<UserGroupField<Object>> userGroupFields )
    {
        if (groupInfoCache == null) {
            throw new IllegalArgumentException("groupInfoCache must not be null");
        }

        if (userGroupFields == null) {
            throw new IllegalArgumentException("list of fields must not be null");
        }

        this.groupInfoCache = groupInfoCache;
        // Only fields that have a search tag are indexed, and toMap iterates this filtered list.
        // The list is unmodifiable.
        this.userGroupFields = Collections.unmodifiableList(userGroupFields.stream()
                                                                              .filter( field -> field.getSearchTag() != null )
                                                                              .collect( Collectors.toList()));

        // collect search tags
        List<SearchTag> localSearchTags = this.userGroupFields.stream().map( UserGroupField::getSearchTag )
                                                                 .collect( Collectors.toList());

        // The built-in tags follow the field tags. The combined list is frozen below and handed to
        // the engine in UserGroupSearchEngine.init.
        localSearchTags.add(new SearchTagGroupName());
        localSearchTags.add(new SearchTagGroupType());
        localSearchTags.add(new SearchTagGroupActive());
        localSearchTags.add(new MemberIdSearchTag());
        localSearchTags.add(new SearchTagGroupPermissions());
        this.searchTags = Collections.unmodifiableList(localSearchTags);
    }

    /**
     * @return search tags
     */
    List<SearchTag> getSearchTags()
    {
        return searchTags;
    }


    @Override
    public Map<String, Object> getCacheEntry( @Nonnull GUID groupID )
    {
        UserGroupInfo userGroupInfo = groupInfoCache.get( groupID );

        if (userGroupInfo == null) {
            // Returns null for an ID that is not in the group info map.
            return null;
        }

        return toMap( userGroupInfo );
    }

    public Map<GUID, Map<String, Object>> getCacheEntries( @Nonnull List<GUID> groupIDs, int limit )
    {
        Map<GUID, Map<String, Object>> map = new HashMap<>();

        for (GUID groupID : groupIDs) {
            // limit counts only groups that were found, since missing IDs are skipped without
            // counting. Example: limit 2 and IDs [a, missing, b, c] give a and b. A limit of 0
            // returns an empty map.
            if (map.size() == limit) {
                break;
            }
            UserGroupInfo userGroupInfo = groupInfoCache.get( groupID );
            if (userGroupInfo == null) {
                continue;
            }
            // Keyed by the ID reported by the group info, which is the ID the lookup used.
            map.put(userGroupInfo.getID(), toMap(userGroupInfo));
        }
        return map;
    }

    @Override
    public Iterator<GUID> iterator()
    {
        // Iterates the key set of the map passed to the constructor, which is held by reference.
        return groupInfoCache.keySet().iterator();
    }


    public void groupCreated(UserGroupInfo groupInfo)
    {
        GUID groupID = groupInfo.getID();
        Map<String, Object> entry = toMap(groupInfo);
        SearchDataCacheChangeListener[] listeners = getListeners();
        for ( SearchDataCacheChangeListener sdcc: listeners )
        {
            sdcc.entryAdded( groupID, entry);
        }
    }

    public void groupDeleted(UserGroupInfo groupInfo)
    {
        GUID groupID = groupInfo.getID();
        // Listeners receive the full last entry of the deleted group, built from its info.
        Map<String, Object> entry = toMap(groupInfo);
        SearchDataCacheChangeListener[] listeners = getListeners();
        for ( SearchDataCacheChangeListener sdcc: listeners )
        {
            sdcc.entryRemoved( groupID, entry);
        }
    }

    public void groupUpdated(UserGroupInfo oldGroupInfo, UserGroupInfo newGroupInfo)
    {
        // The ID comes from the old info. Both entries are built once, before any listener is
        // notified.
        GUID groupID = oldGroupInfo.getID();
        Map<String, Object> oldEntry = toMap(oldGroupInfo);
        Map<String, Object> newEntry = toMap(newGroupInfo);
        SearchDataCacheChangeListener[] listeners = getListeners();
        for ( SearchDataCacheChangeListener sdcc: listeners )
        {
            sdcc.entryChanged( groupID, oldEntry, newEntry);
        }
    }

    /**
     * Based on the {@link UserGroupInfo} data (user group data) creates a map where the SearchTag key is mapped to
     * to the corresponding value object. The data layout matches the required data layout for the stored cache entry (see {@link #getCacheEntry(GUID)}
     *
     * @param groupInfo user group data.
     * @return never <code>null</code>.
     */
    protected Map<String, Object> toMap(UserGroupInfo groupInfo)
    {
        Map<String, Object> data = new HashMap<>();
        data.put("groupname", groupInfo.getID().toString());
        data.put("grouptype", groupInfo.getType().getName());
        data.put("active", SearchTagGroupActive.valueAsInt(groupInfo.isActive()));
        data.put("memberid", groupInfo.getMemberIDs());

        Set<Permission> permissions;
        // The admin group is indexed with every permission, whatever its stored permissions are.
        if ( UsersAndGroups.GROUPID_ADMIN.equals( groupInfo.getID() ) )
        {
            permissions = new HashSet<>( Arrays.asList( Permission.values() ) );
        }
        else
        {
            // Starts from the permissions including inactive ones, then filters them.
            permissions = Permission.filterOutPermissionsWithoutGrantedAncestorPermissions( groupInfo.getPermissionsIncludingInactive() );
        }

        data.put("permissions", permissions);

        for (UserGroupField<Object> userGroupField : userGroupFields) {
            Object value = groupInfo.getValue(userGroupField);
            // Values are stored even when null.
            data.put(userGroupField.getKey(), value);
        }


        return data;
    }

    /**
     * Triggers indexing task for permissions "all" for group administrators.
     */
    public void indexAllPermissionsForGroupAdministrators() {
        // The old entry is empty and the new entry holds only "permissions", so listeners receive
        // a partial entry for the admin group.
        Map<String, Object> oldEntry = Collections.emptyMap();

        // group administrators have all permissions regardless of what is stored in the configuration!
        Set<Permission> permissions = new HashSet<>( Arrays.asList( Permission.values() ) );
        Map<String, Object> newEntry = Collections.singletonMap( "permissions", permissions );

        SearchDataCacheChangeListener[] listeners = getListeners();
        for ( SearchDataCacheChangeListener sdcc: listeners ) {
            sdcc.entryChanged( UsersAndGroups.GROUPID_ADMIN, oldEntry, newEntry);
        }
    }

}
