package com.inet.permissions.url;

import com.inet.id.GUID;

import java.util.Hashtable;
import java.util.Set;

/**
 * Mapping for URLs and Permission definitions.
 */
public class UrlPermissions {

    /**
     * User specific Permissions
     */
    Hashtable<GUID, Integer> userPermissions;

    /**
     * Roles and their permissions
     */
    Hashtable<GUID, Integer> rolePermissions;

    /**
     * Create an empty permission mapping
     */
    public UrlPermissions() {
        // Hashtable rejects null ids and values with NullPointerException.
        this.userPermissions = new Hashtable<GUID, Integer>();
        this.rolePermissions = new Hashtable<GUID, Integer>();
    }

    /**
     * Store a permission for the user {@link GUID}.
     *
     * @param userId the {@link GUID} of the user to add the permission.
     * @param permission the permission bits
     */
    public void addUserPermission(GUID userId, int permission) {
        // Zero is ignored, so no entry ever holds 0. New bits are OR-ed into the existing ones.
        // For example, adding 4 then 1 stores 5.
        if (permission == 0) {
            return;
        }
        int permissionOld = 0;
        if (userPermissions.containsKey(userId)) {
            permissionOld = userPermissions.get(userId);
        }
        userPermissions.put(userId, permission | permissionOld);
    }

    /**
     * Store a permission for the role {@link GUID}.
     *
     * @param role the {@link GUID} of the role to add the permission.
     * @param permission the permission bits
     */
    public void addRolePermission(GUID role, int permission) {
        if (permission == 0) {
            return;
        }
        int permissionOld = 0;
        if (rolePermissions.containsKey(role)) {
            permissionOld = rolePermissions.get(role);
        }
        rolePermissions.put(role, permission | permissionOld);
    }

    /**
     * Get the stored permission from a role
     *
     * @param role the {@link GUID} of the role
     * @return the permission, or 0
     */
    public int getRolePermission(GUID role) {
        Integer i = rolePermissions.get(role);
        if(i == null) {
            return 0;
        }
        return i;
    }

    /**
     * Get the stored permission from a user
     *
     * @param userId the {@link GUID} of the user
     * @return the permission, or 0
     */
    public int getUserPermission(GUID userId) {
        Integer i = userPermissions.get(userId);
        if(i == null) {
            return 0;
        }
        return i;
    }

    /**
     * Remove role permission
     *
     * @param role the {@link GUID} of the role to remove the permission.
     * @param permission the permission bits
     */
    public void removeRolePermission(GUID role, int permission) {
        if (permission == 0 || !rolePermissions.containsKey(role)) {
            return;
        }
        // Clears only the given bits and drops the entry once nothing is left. For example, 5
        // minus 4 keeps 1, and then removing 1 deletes the id. This keeps size() and the id sets
        // limited to ids that hold rights.
        permission = rolePermissions.get(role).intValue() & ~permission;
        if (permission == 0) {
            rolePermissions.remove(role);
        } else {
            rolePermissions.put(role, permission);
        }
    }

    /**
     * Returns the live key set of the map, so later changes show through it. PermissionUrlObject
     * copies it into an array.
     */
    public Set<GUID> getUserIds() {
        return userPermissions.keySet();
    }

    public Set<GUID> getRoleIds() {
        return rolePermissions.keySet();
    }

    /**
     * Users and roles are counted together. An id present in both maps counts twice.
     */
    public int size() {
        return userPermissions.size() + rolePermissions.size();
    }

    public void removeUserPermission(GUID userId, int permission) {
        if (permission == 0 || !userPermissions.containsKey(userId)) {
            return;
        }
        permission = userPermissions.get(userId).intValue() & ~permission;
        if (permission == 0) {
            userPermissions.remove(userId);
        } else {
            userPermissions.put(userId, permission);
        }
    }

}
