/*
 * Builds the permission list shown for a group and turns an edited list back into permission
 * additions and removals. getFieldValue converts the group's permission set into parallel key and
 * description lists through PermissionDefinitionHelper. save lets plugin-registered
 * PermissionPatcher instances adjust the submitted keys, then compares the result with the group's
 * current permissions and records only the differences in the update data. Editing is offered only
 * to callers who hold the users-and-groups admin permission.
 */
package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.PermissionDescription;
import com.inet.usersandgroups.api.ui.fields.PermissionPatcher;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.user.PermissionDefinitionHelper;
import com.inet.usersandgroups.api.ui.fields.values.PermissionFieldValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * GroupFieldDefinition for permissions of a group
 */
public class PermissionGroupFieldDefinition extends StringListGroupFieldDefinition
{

    /**
     * A new {@link GroupFieldDefinition}
     * 
     * @param groupKey the group key
     * @param fieldKey the field key
     * @param prio the priority
     */
    public PermissionGroupFieldDefinition( String groupKey, String fieldKey, int prio )
    {
        // The display type is fixed as "fieldtype_permission"; only the keys and the priority vary
        // per instance.
        super( groupKey, fieldKey, "fieldtype_permission", prio );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PermissionFieldValue getFieldValue( UserGroupInfo userGroup )
    {
        // A null group leaves an empty set, so a new group is shown with no permissions rather
        // than failing.
        Set<Permission> p = new HashSet<>();
        if( userGroup != null )
        {
            p = userGroup.getPermissions();
        }
        ArrayList<PermissionDescription> permissionDescription = new ArrayList<>();
        ArrayList<String> permissionKeys = new ArrayList<>();
        // The two empty lists passed in are what the field value is built from right after, so the
        // helper's output arrives through them.
        PermissionDefinitionHelper.createPermissionDefinition( p, getGroupKey(), permissionDescription, permissionKeys );
        PermissionFieldValue fieldValue = new PermissionFieldValue( permissionKeys, permissionDescription
            .toArray( new PermissionDescription[permissionDescription.size()] ) );
        // The field appears in the preview only when the group has at least one permission key.
        fieldValue.setVisibleInPreview( ! permissionKeys.isEmpty() );
        return fieldValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save( UserGroupInfo userGroup, UserGroupUpdateData userGroupUpdateData, Object value )
    {
        Set<Permission> p = new HashSet<>();
        if( userGroup != null )
        {
            p = userGroup.getPermissions();
        }
        Set<Permission> patched = new HashSet<>();
        // The value must be the submitted list of permission key strings; the patchers below work
        // on this same list.
        ArrayList<String> permissionKeys = (ArrayList<String>)value;

        // patch the permission
        List<PermissionPatcher> patchers = ServerPluginManager.getInstance().get( PermissionPatcher.class );
        // patchers without a group key are applied to every group
        for( PermissionPatcher pathcer : patchers )
        {
            String groupKey = pathcer.getGroupKey();
            // A patcher with a null group key runs for every group; one with a key runs only when
            // that key matches this definition's group key.
            if( groupKey != null && ! groupKey.equals( getGroupKey() ) )
            {
                continue;
            }
            pathcer.patchSaveFields( permissionKeys );
        }
        // The keys are converted only after all patchers have run, so keys they add or drop decide
        // the outcome.
        for( String k : permissionKeys )
        {
            patched.add( Permission.valueOf( k ) );
        }
        // and now update with the patched permissions
        for( Permission key : Permission.values() )
        {
            // Only differences are recorded: if the group has A and B and the patched keys are B
            // and C, A is removed, C is added and B is left untouched.
            if( p.contains( key ) && ! patched.contains( key ) )
            {
                userGroupUpdateData.addRemovedPermission( key );
            }
            if( ! p.contains( key ) && patched.contains( key ) )
            {
                userGroupUpdateData.addAddedPermission( key );
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel()
    {
        // No label is provided for this field.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable( UserGroupInfo userGroup )
    {
        // Availability depends only on the current caller's admin permission, not on the group
        // passed in.
        return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN );
    }

}
