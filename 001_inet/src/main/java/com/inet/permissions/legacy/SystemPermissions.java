package com.inet.permissions.legacy;

import com.inet.permissions.Permission;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Permission store, map permissions to a holder.
 */
@Deprecated
public class SystemPermissions implements Serializable
{

    /**
     * Keys match by normalized name and type. Values are the sets handed to setPermissions, stored
     * as given, so later changes by the caller show up here.
     */
    private HashMap<PermissionHolder, HashSet<Permission>> permissions = new HashMap<>();

    /**
     * Create store.
     */
    public SystemPermissions()
    {
    }

    /**
     * Get all holder which has permissions assigned.
     * 
     * @return all holders
     */
    public Set<PermissionHolder> getHolder()
    {
        // Live key view of the map. Removing from it removes holders from the store.
        return permissions.keySet();
    }

    /**
     * Get all holder of specified type which has permissions assigned.
     *
     * @param type the type of holder
     * @return all holders
     */
    public Set<PermissionHolder> getHolder( PermissionHolder.TYPE type )
    {
        Set<PermissionHolder> holders = permissions.keySet();
        Set<PermissionHolder> filteredHolders = new HashSet<>();
        for( PermissionHolder holder : holders )
        {
            if( holder.getType() == type )
            {
                filteredHolders.add( holder );
            }
        }
        // Returns a new set, so later changes to the store do not affect it.
        return filteredHolders;
    }

    /**
     * Check if PermissionHolder has the Permission
     * @param permissionHolder to check
     * @param permission to check
     * @return true, if the holder must have the Permission
     */
    public boolean hasPermission( PermissionHolder permissionHolder, Permission permission )
    {
        // A permission counts only if the holder also has every ancestor along the getParentKey
        // chain. For example, a child key held without its parent key gives false.
        HashSet<Permission> p = permissions.get( permissionHolder );
        if( p == null )
        {
            return false;
        }
        if( !p.contains( permission ) )
        {
            return false;
        }
        String parent = permission.getParentKey();
        if( parent == null )
        {
            return true;
        }
        // The parent key is resolved even if it is not a registered permission.
        return hasPermission( permissionHolder, Permission.valueOfExistingOrCreate( parent ) );
    }

    /**
     * Add the Permission to the PermissionHolder
     * @param permissionHolder to add
     * @param permission to add
     */
    public void addPermission( PermissionHolder permissionHolder, Permission permission )
    {
        HashSet<Permission> p = permissions.get( permissionHolder );
        if( p == null )
        {
            p = new HashSet<>();
            // The new set is registered before the add, so the permission lands in the stored set.
            setPermissions( permissionHolder, p );
        }
        p.add( permission );
    }

    /**
     * Remove the Permission from the PermissionHolder
     * @param permissionHolder to remove the permission
     * @param permission to remove
     */
    public void removePermission( PermissionHolder permissionHolder, Permission permission )
    {
        HashSet<Permission> p = permissions.get( permissionHolder );
        if( p == null )
        {
            return;
        }
        // Removing the last permission leaves the holder with an empty set. containsHolder stays
        // true, but writePermissions omits it.
        p.remove( permission );
    }

    /**
     * Set the permission for the given holder.
     * @param permissionHolder the holder
     * @param p the permission, null to remove all permission for the holder
     */
    public void setPermissions( PermissionHolder permissionHolder, HashSet<Permission> p )
    {
        // A null set removes the holder entirely. Non-null sets are stored as given, even when
        // empty.
        if( p == null )
        {
            permissions.remove( permissionHolder );
        }
        else
        {
            permissions.put( permissionHolder, p );
        }
    }

    /**
     * Return permissions for the given holder.
     * @param permissionHolder the holder
     * @return Set of permissions, or null if no permissions are stored for the given holder. The set has to be not
     *         modified.
     */
    public @Nullable HashSet<Permission> getPermissions( PermissionHolder permissionHolder )
    {
        return permissions.get( permissionHolder );
    }

    /**
     * Return permissions for all holder. This map has to be not modified.
     * @return a Map that maps PermissionHolder to their permission.
     */
    public HashMap<PermissionHolder, HashSet<Permission>> getPermissions()
    {
        return permissions;
    }

    /**
     * Remove all permission of this holder
     * @param permissionHolder the holder
     */
    public void removeHolder( PermissionHolder permissionHolder )
    {
        permissions.remove( permissionHolder );
    }

    /**
     * Return true if the given holder has permissions assigned.
     * @param permissionHolder the holder
     * @return true if the given holder has permissions assigned.
     */
    public boolean containsHolder( PermissionHolder permissionHolder )
    {
        return permissions.containsKey( permissionHolder );
    }

    /**
     * Return all holders of the given type that have this permission.
     *
     * @param type the type of holder
     * @param contains the Permissions which has to be contained
     * @return the holders that have one of the permissions.
     */
    public Set<PermissionHolder> getHoldersWithAnyPermissions( PermissionHolder.TYPE type, Permission... contains )
    {
        List<Permission> possiblePermissions = Arrays.asList( contains );
        // get never returns null here, because setPermissions never stores null. With no
        // permissions passed, no holder matches and the result is empty.
        return getHolder( type ).stream().filter( h -> permissions.get( h ).stream().anyMatch( possiblePermissions::contains ) )
                                .collect( Collectors.toSet() );
    }

}
