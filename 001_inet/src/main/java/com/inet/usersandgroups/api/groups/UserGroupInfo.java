/*
 * Immutable snapshot of one group, built by the persistence from its stored data; copyWith returns
 * a new instance instead of changing this one. The constructor splits the permissions into the
 * full set and the subset whose key Permission.valueOf accepts. Member queries are delegated to
 * UserGroupMembership and field values to MutableUserGroupData, with getValue returning copies.
 * getDisplayName consults the registered PredefinedUserGroup extensions on every call.
 */
package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserGroupField;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The immutable data of a user group: its name, type, parent, state, members, permissions and field values.
 */
public class UserGroupInfo
{

    private final GUID id;

    private final GUID parentID;

    private final String name;

    private final GroupType type;

    private final long lastModified;

    private final boolean active;

    private final UserGroupMembership membership;

    /**
     * Kept as the same object that was passed in, so changes made to it elsewhere are visible
     * through getValue.
     */
    private final MutableUserGroupData data;

    /**
     * Holds every permission passed in. The permissions field holds only those whose key resolves through
     * Permission.valueOf.
     */
    private final Set<Permission> permissionsIncludingInactive;

    private final Set<Permission> permissions;

    /**
     * Creates the group data.
     *
     * @param id the ID of the group
     * @param parentID the ID of the parent group, null for a top level group
     * @param name the name of the group
     * @param type the type of the group
     * @param lastModified the time of the last modification
     * @param active true if the group is active
     * @param membership the members of the group
     * @param data the field values of the group, the object is kept
     * @param permissions the permissions of the group
     */
    public UserGroupInfo( @Nonnull GUID id, @Nullable GUID parentID, @Nonnull String name, @Nonnull GroupType type,
                          long lastModified, boolean active, @Nonnull UserGroupMembership membership,
                          @Nonnull MutableUserGroupData data, @Nonnull Set<Permission> permissions )
    {
        this.id = id;
        this.parentID = parentID;
        this.name = name;
        this.type = type;
        this.lastModified = lastModified;
        this.active = active;
        this.membership = membership;
        this.data = data;
        // The set is copied before it is wrapped, so later changes to the caller's set do not show
        // up here.
        this.permissionsIncludingInactive = Collections.unmodifiableSet( new HashSet<>( permissions ) );
        // Example: permissions with the keys "a", which valueOf accepts, and "x", which it
        // rejects, give permissions {a} and permissionsIncludingInactive {a, x}.
        this.permissions = Collections.unmodifiableSet( permissions.stream().filter( permission -> {
            try
            {
                // The result is discarded; only whether valueOf throws decides. Only
                // IllegalArgumentException is caught, so any other exception propagates out of the
                // constructor.
                Permission.valueOf( permission.getKey() );
                return true;
            }
            catch( IllegalArgumentException e )
            {
                return false;
            }
        } ).collect( Collectors.toSet() ) );
    }

    /**
     * Creates a copy of this group with other members.
     *
     * @param newMembership the members of the copy
     * @return the copy
     */
    @Nonnull
    public UserGroupInfo copyWith( @Nonnull UserGroupMembership newMembership )
    {
        // The full set is passed on so the copy filters the permissions again and keeps unknown
        // keys; the data object is shared with the copy, not duplicated.
        return new UserGroupInfo( id, parentID, name, type, lastModified, active, newMembership, data,
                                  permissionsIncludingInactive );
    }

    /**
     * @return the ID of the group
     */
    @Nonnull
    public GUID getID()
    {
        return id;
    }

    /**
     * @return the ID as string, used as key in maps of groups
     */
    @Nonnull
    public String getKey()
    {
        return id.toString();
    }

    /**
     * @return the ID of the parent group, null for a top level group
     */
    @Nullable
    public GUID getParentID()
    {
        return parentID;
    }

    /**
     * @return true if the group has a parent group
     */
    public boolean hasParent()
    {
        return parentID != null;
    }

    /**
     * @return the name of the group
     */
    @Nonnull
    public String getName()
    {
        return name;
    }

    /**
     * Returns the name to show. For a {@link PredefinedUserGroup} this is its display name, e.g. the translated name
     * of the all users group, for all other groups the name.
     *
     * @return the display name
     */
    @Nonnull
    public String getDisplayName()
    {
        // Linear scan over all registered extensions on each call; the first whose GUID equals
        // this ID wins, otherwise the stored name is returned.
        for( PredefinedUserGroup predefined : ServerPluginManager.getInstance().get( PredefinedUserGroup.class ) )
        {
            if( predefined.getGuid().equals( id ) )
            {
                return predefined.getDisplayName();
            }
        }
        return name;
    }

    /**
     * @return the type of the group
     */
    @Nonnull
    public GroupType getType()
    {
        return type;
    }

    /**
     * @return the name and type of the group
     */
    @Nonnull
    public UserGroupKey getGroupKey()
    {
        // UserGroupKey.of checks the name again, so a blank stored name makes this throw
        // IllegalArgumentException.
        return UserGroupKey.of( name, type );
    }

    /**
     * @return the time of the last modification
     */
    public long getLastModified()
    {
        return lastModified;
    }

    /**
     * @return true if the group is active
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * @return true if this is a group of the authentication type, whose members come from the logins
     */
    public boolean isAuthenticationGroup()
    {
        return UsersAndGroups.GROUPTYPE_AUTH.equals( type );
    }

    /**
     * @return the granted permissions whose key is known
     */
    @Nonnull
    public Set<Permission> getPermissions()
    {
        return permissions;
    }

    /**
     * @return all stored permissions, also those whose key is not known
     */
    @Nonnull
    public Set<Permission> getPermissionsIncludingInactive()
    {
        return permissionsIncludingInactive;
    }

    /**
     * @return the IDs of all members
     */
    @Nonnull
    public Set<GUID> getMemberIDs()
    {
        // Wrapped as a read-only view, so callers can't change the membership through the returned
        // set.
        return Collections.unmodifiableSet( membership.getMemberIDs() );
    }

    /**
     * @param membershipType the membership type
     * @return the IDs of the members that hold the given membership type
     */
    @Nonnull
    public Set<GUID> getMemberIDs( @Nonnull MembershipType membershipType )
    {
        return membership.getMemberIDs( membershipType );
    }

    /**
     * @param memberID the ID of a member
     * @return the membership types of the member, null if it is no member
     */
    @Nullable
    public Set<MembershipType> getMembershipTypes( @Nonnull GUID memberID )
    {
        return membership.getMembershipTypes( memberID );
    }

    /**
     * @param userID the ID of a user account
     * @return true if the account is a member
     */
    public boolean hasMember( @Nonnull GUID userID )
    {
        return membership.contains( userID );
    }

    /**
     * @return true if the group has at least one member
     */
    public boolean hasMembers()
    {
        return !membership.isEmpty();
    }

    /**
     * Returns the value of a field.
     *
     * @param <VALUE> the type of the value
     * @param field the field
     * @return a copy of the value, null if not set
     */
    @Nullable
    public <VALUE> VALUE getValue( @Nonnull UserGroupField<VALUE> field )
    {
        VALUE value = data.get( field );
        // The null check keeps copyValue from ever seeing null; the copy lets callers change the
        // returned value without altering this group's data.
        return value == null ? null : field.copyValue( value );
    }
}
