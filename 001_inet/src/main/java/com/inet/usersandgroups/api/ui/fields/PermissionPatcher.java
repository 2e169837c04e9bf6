package com.inet.usersandgroups.api.ui.fields;

import java.util.ArrayList;

/**
 * This class is used to patch permissions of user an groups. This will be used by the web site to display the permissions.
 * The ID is the permission static key.
 */
public interface PermissionPatcher
{
    /**
     * Patch the permission data
     * 
     * @param fields the fields
     * @param ids the ids of the permissions
     */
    public void patchGetFields( ArrayList<PermissionDescription> fields, ArrayList<String> ids );

    /**
     * Patch the permission data when the server saves the permission data. You can add a new id here.
     * 
     * @param ids the current permission IDs
     */
    public void patchSaveFields( ArrayList<String> ids );

    /**
     * Get the group id that is this permission is related to.<br>
     * It is need to define a group key that is unique to have different groups with the same name.
     * 
     * @return the key
     */
    public default String getGroupKey()
    {
        // Null means this patcher declares no group key of its own.
        return null;
    }
}
