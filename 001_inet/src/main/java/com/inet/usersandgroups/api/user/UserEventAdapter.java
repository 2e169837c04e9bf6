package com.inet.usersandgroups.api.user;

import javax.annotation.Nonnull;

/**
 * Custom override implementation of {@link UserEventListener}.<br>
 * All methods are implemented and do nothing.
 */
public abstract class UserEventAdapter implements UserEventListener
{
    /*
     * (non-Javadoc)
     * @see com.inet.usersandgroups.api.user.UserEventListener#userAccountCreated(com.inet.usersandgroups.api.user.UserAccount)
     */
    @Override
    public void userAccountCreated( @Nonnull UserAccount account )
    {
    }

    /*
     * (non-Javadoc)
     * @see com.inet.usersandgroups.api.user.UserEventListener#userAccountBeforeUpdate(com.inet.usersandgroups.api.user.UserAccount)
     */
    @Override
    public void userAccountBeforeUpdate( @Nonnull UserAccount beforeData )
    {
    }

    /*
     * (non-Javadoc)
     * @see com.inet.usersandgroups.api.user.UserEventListener#userAccountUpdated(com.inet.usersandgroups.api.user.UserAccount, com.inet.usersandgroups.api.user.UserAccount)
     */
    @Override
    public void userAccountUpdated( @Nonnull UserAccount beforeData, @Nonnull UserAccount afterData )
    {
    }

    /*
     * (non-Javadoc)
     * @see com.inet.usersandgroups.api.user.UserEventListener#userAccountDeactivated(com.inet.usersandgroups.api.user.UserAccount)
     */
    @Override
    public void userAccountDeactivated( @Nonnull UserAccount account )
    {
    }

    /*
     * (non-Javadoc)
     * @see com.inet.usersandgroups.api.user.UserEventListener#userAccountReactivated(com.inet.usersandgroups.api.user.UserAccount)
     */
    @Override
    public void userAccountReactivated( @Nonnull UserAccount account )
    {
    }

    /*
     * (non-Javadoc)
     * @see com.inet.usersandgroups.api.user.UserEventListener#userAccountBeforeDeleted(com.inet.usersandgroups.api.user.UserAccount)
     */
    @Override
    public void userAccountBeforeDeleted( @Nonnull UserAccount account )
    {
    }

    /*
     * (non-Javadoc)
     * @see com.inet.usersandgroups.api.user.UserEventListener#userAccountDeleted(com.inet.usersandgroups.api.user.UserAccount)
     */
    @Override
    public void userAccountDeleted( @Nonnull UserAccount account )
    {
    }

}
