package com.inet.permissions;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Holds the system permissions of users and roles.
 */
public class SystemPermissions implements Serializable
{

    /**
     * Keys compare by type and normalized name. A stored value is never null through
     * setPermissions, since passing null removes the holder.
     */
    private HashMap<PermissionHolder, HashSet<Permission>> permissionsByHolder = new HashMap<>();

    /**
     * Getting all holders (Users or Roles)
     *
     * @return all holders
     */
    public Set<PermissionHolder> getHolder()
    {
        // Returns the live key set, so removing from it removes the holder and its permissions.
        return permissionsByHolder.keySet();
    }

    /**
     * Getting all holders (Users or Roles) by type.
     *
     * @param type Type for filtering (Users or Roles)
     * @return all holders by type
     */
    public Set<PermissionHolder> getHolder( PermissionHolder.TYPE type )
    {
        // Builds a new set, unlike getHolder(), so changing it does not touch the stored holders.
        Set<PermissionHolder> holder = permissionsByHolder.keySet();
        Set<PermissionHolder> result = new HashSet<>();
        for( PermissionHolder permissionHolder : holder )
        {
            if( permissionHolder.getType() == type )
                result.add( permissionHolder );
        }
        return result;
    }

    /**
     * Test if the permission usage for the holder and the permission allowed.
     *
     * @param user who want to use the permission
     * @param permission which should be used
     * @return true if the permission usage allowed
     */
    public boolean hasPermission( PermissionHolder user, Permission permission )
    {
        // An unknown holder has no permissions instead of causing an error.
        HashSet<Permission> permissionSet = permissionsByHolder.get( user );
        if( permissionSet != null )
            return permissionSet.contains( permission );
        return false;
    }

    /**
     * Add permission for holder.
     *
     * @param holder to which the permission given is added
     * @param permission which should be added
     */
    public void addPermission( PermissionHolder holder, Permission permission )
    {
        // Creates and registers the set on first use, so later adds reuse it.
        HashSet<Permission> permissions = permissionsByHolder.get( holder );
        if( permissions == null )
        {
            permissions = new HashSet<>();
            setPermissions( holder, permissions );
        }
        permissions.add( permission );
    }

    /**
     * Removing permission for holder.
     *
     * @param holder to which the permission given is removed
     * @param permission which should be used
     */
    public void removePermission( PermissionHolder holder, Permission permission )
    {
        HashSet<Permission> permissions = permissionsByHolder.get( holder );
        // Unknown holders are ignored. An emptied set stays registered, and writePermissions then
        // skips that holder.
        if( permissions == null )
            return;
        permissions.remove( permission );
    }

    /**
     * Set permissions for holder.
     *
     * @param holder to which the permissions given is added or (if permissions is null) the holder is removed.
     * @param permissions which should be set
     */
    public void setPermissions( PermissionHolder holder, HashSet<Permission> permissions )
    {
        if( permissions == null )
        {
            permissionsByHolder.remove( holder );
            return;
        }
        // Stores the given set itself. Later changes made by the caller show up here, which the
        // parser relies on.
        permissionsByHolder.put( holder, permissions );
    }

    /**
     * Getting a set of permissions for the given holder. The content of the Set should not be changed!
     *
     * @param holder which are identifies the permissions set
     * @return the permission set for the holder
     */
    public @Nullable HashSet<Permission> getPermissions(PermissionHolder holder )
    {
        // Null for an unknown holder. Otherwise this is the stored set, not a copy.
        return permissionsByHolder.get( holder );
    }

    /**
     * @return the stored permissions which are used to save the data to a file.
     */
    public HashMap<PermissionHolder, HashSet<Permission>> getPermissions()
    {
        // The live map. Changes to it change these permissions directly.
        return permissionsByHolder;
    }

    /**
     * @param holder to remove from all permission sets.
     */
    public void removeHolder( PermissionHolder holder )
    {
        permissionsByHolder.remove( holder );
    }

    /**
     * @param holder to check if the holder has stored permissions
     * @return true if the holder has stored permissions.
     */
    public boolean containsHolder( PermissionHolder holder )
    {
        return permissionsByHolder.containsKey( holder );
    }

}
