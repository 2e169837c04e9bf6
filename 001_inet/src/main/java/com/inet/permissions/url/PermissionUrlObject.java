package com.inet.permissions.url;

import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Iterator;

/**
 * Representation of groups and names with there permissions
 *
 */
public class PermissionUrlObject {

    /**
     * Every read goes through getPermissions(), so a mapping installed with setPermissions() is
     * used at once.
     */
    private UrlPermissions permissions;

    /**
     * Create a new {@link PermissionUrlObject permission object} without any permissions.
     * Use {@link #addRolePermission(GUID, int)} or {@link #addUserPermission(GUID, int)}
     * to add rights.
     */
    public PermissionUrlObject() {
        this.permissions = new UrlPermissions();
    }

    /**
     * Add permission for roles
     *
     * @param roleId the role
     * @param permissionType see {@link com.inet.permissions.url.PermissionUrlObject}}
     */
    public void addRolePermission(GUID roleId, int permissionType) {
        addPermission(1, roleId, permissionType);
    }

    /**
     * Add permission for user
     *
     * @param userId user
     * @param permissionType see {@link com.inet.permissions.url.PermissionUrlObject}
     */
    public void addUserPermission(GUID userId, int permissionType) {
        addPermission(2, userId, permissionType);
    }

    // type 2 = user, type 1 = role
    void addPermission(int type, GUID id, int permission) {
        // Any type other than 1 or 2 is ignored without error.
        if(type == 2) {
            getPermissions().addUserPermission(id, permission);
        } else if (type == 1) {
            getPermissions().addRolePermission(id, permission);
        }
    }

    /**
     * Remove a permission
     *
     * @param roleId which permission should be removed
     * @param permissionType which permission should be removed
     */
    public void removeRolePermission(GUID roleId, int permissionType) {
        removePermission(1, roleId, permissionType);
    }

    /**
     * Remove a permission
     *
     * @param userId which permission should be removed
     * @param permissionType which permission should be removed
     */
    public void removeUserPermission(GUID userId, int permissionType) {
        removePermission(2, userId, permissionType);
    }

    // type 2 = user, type 1 = role
    void removePermission(int type, GUID id, int permission) {
        if(type == 2) {
            getPermissions().removeUserPermission(id, permission);
        } else if (type == 1) {
            getPermissions().removeRolePermission(id, permission);
        }
    }

    @Override
    public String toString() {
        String str = new String();
        // Users are listed first, then roles, in the map's key order. Each entry gives one line
        // such as "   <type=user id=... permission=5>". An object without entries gives an empty
        // string.
        Iterator<GUID> permIt = getPermissions().getUserIds().iterator();
        while(permIt.hasNext()) {
            str += "   <type=user ";
            GUID id = permIt.next();
            // id
            str += "id=" + id + " ";

            str += "permission=" + getPermissions().getUserPermission(id) + ">\n";
        }
        permIt = getPermissions().getRoleIds().iterator();
        while(permIt.hasNext()) {
            str += "   <type=role ";
            GUID id = permIt.next();
            str += "id=" + id + " ";
            str += "permission=" + getPermissions().getRolePermission(id) + ">\n";
        }
        return str;
    }

    /**
     * @param userId of user
     * @return the permission, or 0
     */
    public int getUserPermission(GUID userId) {
        return getPermissions().getUserPermission(userId);
    }

    /**
     * @param roleId of role
     * @return the permission, or 0
     */
    public int getRolePermission(GUID roleId) {
        return getPermissions().getRolePermission(roleId);
    }

    /**
     * Get all roles who have any rights for this object
     *
     * @return roles
     */
    public GUID[] getRoleIds() {
        // Returns a new array, which is empty rather than null when no roles exist.
        return getPermissions().getRoleIds().toArray(new GUID[0]);
    }

    /**
     * Get all users who have any rights for this object
     *
     * @return users
     */
    public GUID[] getUserIds() {
        return getPermissions().getUserIds().toArray(new GUID[0]);
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof PermissionUrlObject) {
            // Counts must match, then each id of this object must carry the same bits in obj. The
            // getters return 0 for unknown ids, and add/remove never keep a 0 entry, so an id
            // missing in obj fails the comparison.
            GUID[] objUserIds = ((PermissionUrlObject)obj).getUserIds();
            GUID[] userIds = getUserIds();
            if(objUserIds.length !=userIds.length) {
                return false;
            }
            UrlPermissions permissionsEntity = getPermissions();
            for (int i = 0; i < userIds.length; i++) {
                if(!permissionsEntity.userPermissions.containsKey(userIds[i])) {
                    return false;
                } else {
                    if(getUserPermission(userIds[i]) != ((PermissionUrlObject)obj).getUserPermission(userIds[i])) {
                        return false;
                    }
                }
            }
            objUserIds = ((PermissionUrlObject)obj).getRoleIds();
            userIds = getRoleIds();
            if(objUserIds.length !=userIds.length) {
                return false;
            }
            for (int i = 0; i < userIds.length; i++) {
                if(!permissionsEntity.rolePermissions.containsKey(userIds[i])) {
                    return false;
                } else {
                    if(getRolePermission(userIds[i]) != ((PermissionUrlObject)obj).getRolePermission(userIds[i])) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Check if the given right is given for the current user
     *
     * @param rightsToCheck to be checked
     * @return true, if the right are given
     */
    public boolean checkAccess(int rightsToCheck) {
        // All requested bits must be present. For example, access 6 with check 4 gives true, but
        // check 5 gives false. A check of 0 is always true, even without a current user.
        return (getAccess() & rightsToCheck) == rightsToCheck;
    }

    /**
     * Get the access summary for the current user
     *
     * @return or-concatenated rights on this object
     */
    public int getAccess() {
        // Rights are always resolved for the user of the current context, not for a given account.
        UserManager userManager = UserManager.getInstance();
        UserAccount user = userManager.getCurrentUserAccount();
        if (user == null) {
            return 0;
        }
        // admins are allowed to do everything
        if (user.getAccountType() == UserAccountType.Administrator) {
            // 7 is all three bits READ|WRITE|EXECUTE (4|2|1), as mapped in UsersJsonObject.
            return 7;
        }

        // Everyone has access?
        int access = 0;
        if (getRoleIds() != null) {
            // Rights given to the all-users group are the baseline for everyone.
            access |= getRolePermission(UsersAndGroups.GROUPID_ALLUSERS);
        }
        // If everyone already holds every bit, the user and group lookups cannot add more.
        if (access == 7) {
            return access;
        }
        // For the active user?
        GUID uid = user.getID();
        // Rights only accumulate: user and group entries can add bits but never take away bits
        // granted elsewhere.
        access |= getUserPermission(uid);

        for (UserGroupInfo group : UserGroupManager.getInstance().getGroupsForUser(uid)) {
            access |= getRolePermission(group.getID());
        }
        return access;
    }

    /**
     * Is this object without any user
     *
     * @return true, if are no roles and no users are set
     */
    public boolean isEmpty() {
        // Counts the entries of both maps, so any single user or role makes the object non-empty.
        return getPermissions().size() == 0;
    }

    /**
     * @return the permissions
     */
    public UrlPermissions getPermissions() {
        return permissions;
    }

    /**
     * @param permissions the permissions to set
     */
    public void setPermissions(UrlPermissions permissions) {
        this.permissions = permissions;
    }
}
