package com.inet.usersandgroups.api.groups.persistence;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stores the user groups. The methods that change a group return the group as it is stored afterwards.
 */
public interface UserGroupPersistence
{

    /**
     * Initializes the persistence.
     *
     * @param groupTypes the definitions of all group types
     * @throws IOException if the persistence can not be initialized
     */
    void init( @Nonnull Set<GroupTypeDef> groupTypes ) throws IOException;

    /**
     * @return an iterator over all stored groups
     */
    @Nonnull
    Iterator<UserGroupInfo> getUserGroupInfoIterator();

    /**
     * Stores a new group without members and permissions.
     *
     * @param groupID the ID of the group
     * @param parentID the ID of the parent group or null
     * @param groupName the name
     * @param groupType the type
     * @param lastModified the time of the creation
     * @param groupData the field values
     * @return the new group
     */
    @Nonnull
    UserGroupInfo saveNew( @Nonnull GUID groupID, @Nullable GUID parentID, @Nonnull String groupName,
                           @Nonnull GroupType groupType, long lastModified, @Nonnull MutableUserGroupData groupData );

    /**
     * Sets the parent of a group.
     *
     * @param groupID the ID of the group
     * @param parentID the ID of the new parent or null
     * @param lastModified the time of the change
     * @return the changed group
     */
    @Nonnull
    UserGroupInfo setParentGroup( @Nonnull GUID groupID, @Nullable GUID parentID, long lastModified );

    /**
     * Renames a group.
     *
     * @param groupID the ID of the group
     * @param groupName the new name
     * @param lastModified the time of the change
     * @return the changed group
     */
    @Nonnull
    UserGroupInfo setGroupName( @Nonnull GUID groupID, @Nonnull String groupName, long lastModified );

    /**
     * Sets the values of the fields contained in the data. A null value removes the value.
     *
     * @param groupID the ID of the group
     * @param lastModified the time of the change
     * @param groupData the values to set
     * @return the changed group
     */
    @Nonnull
    UserGroupInfo updateGroupData( @Nonnull GUID groupID, long lastModified, @Nonnull MutableUserGroupData groupData );

    /**
     * Adds and removes members. An empty set of membership types to remove removes the member.
     *
     * @param groupID the ID of the group
     * @param lastModified the time of the change
     * @param membersToAdd the members to add with their membership types
     * @param membersToRemove the members to remove with the membership types to remove
     * @return the changed group
     * @throws IllegalArgumentException if a member would have a wrong number of membership types
     */
    @Nonnull
    UserGroupInfo updateMembers( @Nonnull GUID groupID, long lastModified,
                                 @Nonnull Map<GUID, Set<MembershipType>> membersToAdd,
                                 @Nonnull Map<GUID, Set<MembershipType>> membersToRemove );

    /**
     * Adds and removes permissions.
     *
     * @param groupID the ID of the group
     * @param lastModified the time of the change
     * @param permissionsToAdd the keys of the permissions to add
     * @param permissionsToRemove the keys of the permissions to remove
     * @return the changed group
     */
    @Nonnull
    UserGroupInfo updatePermissions( @Nonnull GUID groupID, long lastModified, @Nonnull Set<String> permissionsToAdd,
                                     @Nonnull Set<String> permissionsToRemove );

    /**
     * Deactivates a group.
     *
     * @param groupID the ID of the group
     * @param unlinkMembers true if the members are removed from the group
     * @param lastModified the time of the change
     * @return the changed group
     */
    @Nonnull
    UserGroupInfo deactivate( @Nonnull GUID groupID, boolean unlinkMembers, long lastModified );

    /**
     * Reactivates a group.
     *
     * @param groupID the ID of the group
     * @param lastModified the time of the change
     * @return the changed group
     */
    @Nonnull
    UserGroupInfo reactivate( @Nonnull GUID groupID, long lastModified );

    /**
     * Deletes a group with all its data.
     *
     * @param groupID the ID of the group
     */
    void delete( @Nonnull GUID groupID );

    /**
     * @param groupID the ID of the group
     * @param key the key of the data
     * @return the data or null if there is none
     */
    @Nullable
    InputStream loadBinaryData( @Nonnull GUID groupID, @Nonnull String key );

    /**
     * Stores binary data of a group.
     *
     * @param groupID the ID of the group
     * @param key the key of the data
     * @param data the data
     * @param length the length of the data
     * @param lastModified the time of the change
     * @return the changed group
     */
    @Nonnull
    UserGroupInfo saveBinaryData( @Nonnull GUID groupID, @Nonnull String key, @Nonnull InputStream data, int length,
                                  long lastModified );

    /**
     * Deletes binary data of a group.
     *
     * @param groupID the ID of the group
     * @param key the key of the data
     * @param lastModified the time of the change
     * @return the changed group
     */
    @Nonnull
    UserGroupInfo deleteBinaryData( @Nonnull GUID groupID, @Nonnull String key, long lastModified );
}
