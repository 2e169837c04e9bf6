/*
 * Keeps cached user accounts consistent across cluster nodes. When an account is updated,
 * deactivated, reactivated or deleted, its id is broadcast through the Persistence event channel.
 * Each node that receives the event drops that id from its UserPersistenceWithCache. Creation and
 * the "before" callbacks send nothing.
 */
package com.inet.usersandgroups.api.user.persistence;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceListener;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserEventListener;

import javax.annotation.Nonnull;

/**
 * Synchronizes the {@link UserPersistenceWithCache} between different cluster nodes.
 */
public class UserNodeSynchronizer implements PersistenceListener, UserEventListener
{
    /**
     * Cache whose entries are evicted when node events arrive.
     */
    private UserPersistenceWithCache cache;

    public UserNodeSynchronizer( UserPersistenceWithCache userCache )
    {
        cache = userCache;
    }

    public void onNodeEvent( UserNodeEvent event )
    {
        // Only evicts the entry; no account data travels with the event.
        cache.removeFromCache( event.id );
    }

    @Override
    public void userAccountCreated( UserAccount userAccount )
    {
    }

    @Override
    public void userAccountBeforeUpdate( @Nonnull UserAccount userAccount )
    {
    }

    @Override
    public void userAccountUpdated( UserAccount userAccountBefore, UserAccount userAccountAfter )
    {
        sendNodeEvent( userAccountAfter );
    }

    @Override
    public void userAccountDeactivated( UserAccount userAccount )
    {
        sendNodeEvent( userAccount );
    }

    @Override
    public void userAccountReactivated( UserAccount userAccount )
    {
        sendNodeEvent( userAccount );
    }

    @Override
    public void userAccountBeforeDeleted( UserAccount userAccount )
    {
    }

    @Override
    public void userAccountDeleted( UserAccount userAccount )
    {
        sendNodeEvent( userAccount );
    }

    /**
     * Sends an event with the account id through the persistence.
     *
     * @param userAccount the changed account
     */
    private static void sendNodeEvent( UserAccount userAccount )
    {
        GUID id = userAccount.getID();
        // Accounts without an id are not broadcast.
        if( id == null )
            return;
        UserNodeEvent event = new UserNodeEvent();
        event.id = id;
        Persistence.getInstance().sendEvent( event );
    }

    @Override
    public void eventReceived( Object event )
    {
        // The cast assumes every event delivered here is a UserNodeEvent; any other type throws
        // ClassCastException.
        onNodeEvent( (UserNodeEvent)event );
    }

    /**
     * JSON-serializable payload that carries only the account id; the outer class reads and writes
     * the field directly.
     */
    @JsonData
    static class UserNodeEvent
    {
        private GUID id;
    }
}
