package com.inet.usersandgroups.api.ui.fields;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Container class to transfer data of user groups to a repository
 */
public class UserGroupUpdateData
{
    private String name;

    private GUID parentID;

    /**
     * These containers start empty and are never replaced. The getters hand out these same live
     * instances, so changes made through them land in this object.
     */
    private MutableUserGroupData userGroupData = new MutableUserGroupData();

    private Set<Permission> addedPermissions = new HashSet<Permission>();

    private Set<Permission> removedPermissions = new HashSet<Permission>();

    private Map<GUID, Set<MembershipType>> membersToAdd = new HashMap<GUID, Set<MembershipType>>();

    private Map<GUID, Set<MembershipType>> membersToRemove = new HashMap<GUID, Set<MembershipType>>();

    /**
     * setParentID leaves this flag untouched. Because null is a legal parent (no parent or top
     * level), this flag is the only record that the parent was actually changed.
     */
    private boolean parentIdChanged = false;

    /**
     * Set the name of the group
     * 
     * @param name the name
     */
    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * Get the name of the user group
     * 
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * set the parent id (can be null)
     * 
     * @param parentID the id
     */
    public void setParentID( GUID parentID )
    {
        this.parentID = parentID;
    }

    /**
     * Se the {@link GUID} of the parent, it can be null if the user group has no parent or the user group is the top level user group
     *
     * @return the id
     */
    public GUID getParentID()
    {
        return parentID;
    }

    /**
     * Adds the given value to the user group object
     * 
     * @param fieldKey The key of a field
     * @param value Some value
     */
    public void addUserGroupData( String fieldKey, Object value )
    {
        // The field is resolved by key through the recovery-enabled manager on every call.
        UserGroupManager userManager = UserGroupManager.getRecoveryEnabledInstance();
        userGroupData.put( userManager.getField( fieldKey ), value );
    }

    /**
     * Adds a permission to a list of permissions to be added
     * 
     * @param permission The permission
     */
    public void addAddedPermission( Permission permission )
    {
        // Kept in a set, so adding an equal permission twice has no further effect.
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
     * @return the userGroupData
     */
    public MutableUserGroupData getUserGroupData()
    {
        return userGroupData;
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
     * Adds changed group membership
     * 
     * @param key group id
     * @param value membership to be change
     */
    public void putAddedMembers( GUID key, Set<MembershipType> value )
    {
        // HashMap.put replaces any membership set already stored for the same group id. Sets for
        // one id are not merged.
        membersToAdd.put( key, value );
    }

    /**
     * Adds removed group membership
     * 
     * @param key group id
     * @param value membership to be change
     */
    public void putRemovedMembers( GUID key, Set<MembershipType> value )
    {
        // As with added members, a later call for the same group id replaces the earlier set.
        membersToRemove.put( key, value );
    }

    /**
     * @return the membersAdded
     */
    public Map<GUID, Set<MembershipType>> getMembersToAdd()
    {
        return membersToAdd;
    }

    /**
     * @return the membersRemoved
     */
    public Map<GUID, Set<MembershipType>> getMembersToRemove()
    {
        return membersToRemove;
    }

    /**
     * @return true, if the parent id has changed
     */
    public boolean isParentIdChanged()
    {
        return parentIdChanged;
    }

    /**
     * @param parentIdChanged the parent id has changed
     */
    public void setParentIdChanged( boolean parentIdChanged )
    {
        this.parentIdChanged = parentIdChanged;
    }

}
