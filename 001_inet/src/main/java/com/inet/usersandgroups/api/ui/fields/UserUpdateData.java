package com.inet.usersandgroups.api.ui.fields;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Container class to transfer data of users to a repository
 */
public class UserUpdateData
{
    /**
     * Each container starts empty. The getters return the live instances, so the caller can fill
     * them directly.
     */
    private MutableUserData userData = new MutableUserData();

    private Set<Permission> addedPermissions = new HashSet<Permission>();

    private Set<Permission> removedPermissions = new HashSet<Permission>();

    /**
     * Login settings are kept in lists, unlike permissions. Duplicates and insertion order are
     * preserved.
     */
    private List<LoginSettings> addedLoginSettings = new ArrayList<LoginSettings>();

    private List<LoginSettings> removedLoginSettings = new ArrayList<LoginSettings>();

    private Map<GUID, Set<MembershipType>> groupsToAddUserTo = new HashMap<GUID, Set<MembershipType>>();

    private Map<GUID, Set<MembershipType>> groupsToRemoveUserFrom = new HashMap<GUID, Set<MembershipType>>();

    /**
     * Adds the given value to the user object
     * 
     * @param fieldKey The key of a field
     * @param value Some value
     */
    public void addUserData( String fieldKey, Object value )
    {
        // The field is resolved by key through the recovery-enabled manager on every call.
        UserManager userManager = UserManager.getRecoveryEnabledInstance();
        userData.put( userManager.getField( fieldKey ), value );
    }

    /**
     * Adds a permission to a list of permissions to be added
     * 
     * @param permission The permission
     */
    public void addAddedPermission( Permission permission )
    {
        // Kept in a set, so duplicate permissions collapse into one entry.
        addedPermissions.add( permission );
    }

    /**
     * Adds a permission to a list of permissions to be removed
     * 
     * @param permission The permission
     */
    public void addRemovedPermission( Permission permission )
    {
        removedPermissions.add( permission );
    }

    /**
     * Adds a {@link LoginSettings} to the list of login settings to be added
     * 
     * @param loginSettings The settings
     */
    public void addAddedLoginSettings( LoginSettings loginSettings )
    {
        addedLoginSettings.add( loginSettings );
    }

    /**
     * Adds a {@link LoginSettings} to the list of login settings to be removed
     * 
     * @param loginSettings The settings
     */
    public void addRemovedLoginSettings( LoginSettings loginSettings )
    {
        removedLoginSettings.add( loginSettings );
    }

    /**
     * @return the userData
     */
    public MutableUserData getUserData()
    {
        return userData;
    }

    /**
     * @return the addedPermissions
     */
    public Set<Permission> getAddedPermissions()
    {
        return addedPermissions;
    }

    /**
     * @return the removedPermissions
     */
    public Set<Permission> getRemovedPermissions()
    {
        return removedPermissions;
    }

    /**
     * @return the addedLogins
     */
    public List<LoginSettings> getAddedLoginSettings()
    {
        return addedLoginSettings;
    }

    /**
     * @return the removedLogins
     */
    public List<LoginSettings> getRemovedLoginSettings()
    {
        return removedLoginSettings;
    }

    /**
     * @return the groupsToAddUserTo
     */
    public Map<GUID, Set<MembershipType>> getGroupsToAddUserTo()
    {
        return groupsToAddUserTo;
    }

    /**
     * @param groupsToAddUserTo the groupsToAddUserTo to set
     */
    public void setGroupsToAddUserTo( Map<GUID, Set<MembershipType>> groupsToAddUserTo )
    {
        // Stores the given map itself in place of the current one, so later changes to it by the
        // caller show up here. Entries added earlier through the getter are lost.
        this.groupsToAddUserTo = groupsToAddUserTo;
    }

    /**
     * @return the groupsToRemoveUserFrom
     */
    public Map<GUID, Set<MembershipType>> getGroupsToRemoveUserFrom()
    {
        return groupsToRemoveUserFrom;
    }

    /**
     * @param groupsToRemoveUserFrom the groupsToRemoveUserFrom to set
     */
    public void setGroupsToRemoveUserFrom( Map<GUID, Set<MembershipType>> groupsToRemoveUserFrom )
    {
        // Same as setGroupsToAddUserTo: the passed map replaces the current one as is.
        this.groupsToRemoveUserFrom = groupsToRemoveUserFrom;
    }

}
