package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 * Optional extension that brings the avatar of a user account up to date before it is read.
 */
public interface UserAvatarAutomaticUpdater
{

    /**
     * Updates the avatar of the account if needed.
     *
     * @param userAccountID the ID of the account
     */
    void updateAvatarIfNeeded( @Nonnull GUID userAccountID );
}
