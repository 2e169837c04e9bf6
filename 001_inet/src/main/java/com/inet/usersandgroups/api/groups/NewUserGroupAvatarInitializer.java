package com.inet.usersandgroups.api.groups;

import javax.annotation.Nonnull;

/**
 * Optional extension that sets the avatar of a newly created group.
 */
public interface NewUserGroupAvatarInitializer
{

    /**
     * Called after a group was created.
     *
     * @param group the new group
     */
    void groupCreated( @Nonnull UserGroupInfo group );
}
