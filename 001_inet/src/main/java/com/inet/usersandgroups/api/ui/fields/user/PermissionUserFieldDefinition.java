/*
 * Builds and saves the permission field of the user editor. getFieldValue passes the account's own
 * permissions to PermissionDefinitionHelper, which fills two output lists: descriptions of every
 * permission and the sorted keys that are granted directly. It then adds the keys each of the
 * account's groups grants as inherited keys. save runs the plugin patchers over the submitted key
 * list, turns the keys into permissions, and records each difference from the stored set as an
 * added or removed permission in the update data.
 */
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.PermissionDescription;
import com.inet.usersandgroups.api.ui.fields.PermissionPatcher;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.PermissionFieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Permission extension for the UserFieldDefinition
 */
public class PermissionUserFieldDefinition extends StringListUserFieldDefinition implements CoreUserFieldDefinition
{

    /**
     * Creates a new instance of PermissionUserFieldDefinition
     *
     * @param groupKey the group key of this field
     * @param fieldKey the field key of this field
     * @param prio     the group internal sort index of the field
     */
    public PermissionUserFieldDefinition( String groupKey, String fieldKey, int prio )
    {
        super( groupKey, fieldKey, "fieldtype_permission", prio );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PermissionFieldValue getFieldValue( UserAccount ua )
    {
        // A new account has no stored permissions, so the empty set makes the helper describe
        // every permission but select none.
        Set<Permission> userperm = new HashSet<>();
        if( ua != null )
        {
            userperm = ua.getPermissions();
        }


        ArrayList<PermissionDescription> pvalues = new ArrayList<>();
        ArrayList<String> lvalues = new ArrayList<>();

        // pvalues and lvalues are output lists: the helper fills them, applies the patchers for
        // this group key, and sorts both.
        PermissionDefinitionHelper.createPermissionDefinition( userperm, getGroupKey(), pvalues, lvalues );

        // inherit keys
        ArrayList<String> ivalues = new ArrayList<>();
        // Inherited keys are collected only for an existing account; a new one gets an empty
        // array.
        if( ua != null )
        {
            // get all assigned groups
            for( UserGroupInfo ugi : UserGroupManager.getRecoveryEnabledInstance().getGroupsForUser( ua.getID() ) )
            {
                Set<Permission> sp;
                // A member of the admin group inherits every permission; any other group passes on
                // only the permissions whose ancestors are also granted.
                if( UsersAndGroups.GROUPID_ADMIN.equals( ugi.getID() ) )
                {
                    // in case of admin group all permissions are accepted
                    sp = new HashSet<>( Arrays.asList( Permission.values() ) );
                }
                else
                {
                    // filter permissions whose ancestor permissions are not granted
                    sp = Permission.filterOutPermissionsWithoutGrantedAncestorPermissions( ugi.getPermissions() );
                }
                // add all enabled permissions
                for( Permission permission : sp )
                {
                    // Duplicates are kept: a permission granted by two groups appears twice in the
                    // inherited keys.
                    ivalues.add( permission.getKey() );
                }
            }
        }

        PermissionFieldValue permissionFieldValue = new PermissionFieldValue( lvalues, pvalues.toArray( new PermissionDescription[pvalues.size()] ) );
        permissionFieldValue.setInheritKeys( ivalues.toArray( new String[ivalues.size()] ) );
        return permissionFieldValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save( UserAccount ua, UserUpdateData nua, Object value )
    {

        // get old permission
        Set<Permission> oldperm = ua != null ? ua.getPermissions() : new HashSet<Permission>();
        // convert to the names to set
        Set<Permission> curset = new HashSet<>();
        // The submitted value must be a list of permission keys. Patchers may change it in place
        // before it is converted.
        ArrayList<String> securityControl = (ArrayList<String>)value;

        // patches the provided list of permissions to take over
        for( PermissionPatcher pp : ServerPluginManager.getInstance().get( PermissionPatcher.class ) )
        {
            String patchGroupKey = pp.getGroupKey();
            // A patcher with no group key applies to every permission field; otherwise only to
            // fields of its own group key, as in the helper.
            if( patchGroupKey == null || patchGroupKey.equals( getGroupKey() ) )
            {
                pp.patchSaveFields( securityControl );
            }
        }

        for( String s : securityControl )
        {
            curset.add( Permission.valueOf( s ) );
        }
        // Only members of Permission.values() are compared. Example: stored {A,B} and submitted
        // {B,C} give A removed and C added; B is untouched.
        for( Permission perm : Permission.values() )
        {
            boolean old = oldperm.contains( perm );
            boolean cur = curset.contains( perm );
            if( old && !cur )
            {
                nua.addRemovedPermission( perm );
            }
            if( !old && cur )
            {
                nua.addAddedPermission( perm );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable( UserAccount userAccount )
    {
        // The result depends on the current user's access only; the given account is not used.
        return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN );
    }


}
