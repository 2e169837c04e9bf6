package com.inet.usersandgroups.api.user;

import javax.annotation.Nonnull;

/**
 * Interface used to initialize the Avatar from a user that was just created.
 */
public interface NewUserAccountAvatarInitializer
{

    /**
     * Initializes the avatar from a user that was just created.
     *
     * @param userAccount The affected user
     */
    void userAccountCreated( @Nonnull UserAccount userAccount );
}
