package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 * Optional extension that brings the avatar of a group up to date before it is read.
 */
public interface GroupAvatarAutomaticUpdater
{

    /**
     * Updates the avatar of the group if needed.
     *
     * @param groupID the ID of the group
     */
    void updateAvatarIfNeeded( @Nonnull GUID groupID );
}
