package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.BinaryDataKey;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Listener for changes of user groups. Register it as extension or with
 * {@link UserGroupManager#registerListener(UserGroupEventListener)}.
 */
public interface UserGroupEventListener
{

    /**
     * A group was created.
     *
     * @param group the new group
     */
    void groupCreated( @Nonnull UserGroupInfo group );

    /**
     * A group was deleted.
     *
     * @param group the deleted group
     */
    void groupDeleted( @Nonnull UserGroupInfo group );

    /**
     * The data or the permissions of a group were changed.
     *
     * @param group the changed group
     */
    void groupDataUpdated( @Nonnull UserGroupInfo group );

    /**
     * The parent of a group was changed.
     *
     * @param group the changed group
     */
    void groupParentChanged( @Nonnull UserGroupInfo group );

    /**
     * A group was deactivated.
     *
     * @param group the deactivated group
     */
    void groupDeactivated( @Nonnull UserGroupInfo group );

    /**
     * A group was reactivated.
     *
     * @param group the reactivated group
     */
    void groupReactivated( @Nonnull UserGroupInfo group );

    /**
     * A group was renamed.
     *
     * @param oldName the previous name
     * @param group the renamed group
     */
    void groupRenamed( @Nonnull String oldName, @Nonnull UserGroupInfo group );

    /**
     * The members of a group were changed.
     *
     * @param group the changed group
     * @param membersAdded the added members with their membership types
     * @param membersRemoved the removed members with their membership types
     */
    void groupMembersUpdated( @Nonnull UserGroupInfo group, @Nonnull Map<GUID, Set<MembershipType>> membersAdded,
                              @Nonnull Map<GUID, Set<MembershipType>> membersRemoved );

    /**
     * Binary data of a group was stored.
     *
     * @param group the changed group
     * @param key the key of the data
     */
    void groupBinaryDataStored( @Nonnull UserGroupInfo group, @Nonnull BinaryDataKey key );

    /**
     * Binary data of a group was deleted.
     *
     * @param group the changed group
     * @param key the key of the data
     */
    void groupBinaryDataDeleted( @Nonnull UserGroupInfo group, @Nonnull BinaryDataKey key );
}
