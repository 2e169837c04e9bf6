/*
 * Keeps a map of cached groups in step across cluster nodes by pairing outgoing and incoming group
 * events. Each group-change callback from UserGroupEventListener calls sendNodeEvent. That method
 * wraps only the group ID into a UserGroupNodeEvent and passes it to
 * Persistence.getInstance().sendEvent. Incoming events arrive at eventReceived, which looks the ID
 * up in the UserGroupPersistence and then either replaces the cached entry or removes it. The
 * groupCache map comes from the code that builds this synchronizer, so entries written or removed
 * here are seen there.
 */
package com.inet.usersandgroups.api.groups.persistence;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceListener;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.BinaryDataKey;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Synchronizes the cached groups between different cluster nodes: every change of a group is sent as event through the
 * {@link Persistence}, and a received event reloads the group from the persistence into the cache.
 */
public class UserGroupNodeSynchronizer implements UserGroupEventListener, PersistenceListener<Object>
{

    private final UserGroupPersistence persistence;

    /**
     * Written and removed only in eventReceived; any thread-safety it needs depends on the map the
     * caller supplies.
     */
    private final Map<GUID, UserGroupInfo> groupCache;

    /**
     * @param persistence the persistence the groups are reloaded from
     * @param groupCache the cached groups by ID
     */
    public UserGroupNodeSynchronizer( @Nonnull UserGroupPersistence persistence, @Nonnull Map<GUID, UserGroupInfo> groupCache )
    {
        this.persistence = persistence;
        this.groupCache = groupCache;
    }

    /**
     * {@inheritDoc} Reloads the group of the event, removes it from the cache if it was deleted.
     */
    @Override
    public void eventReceived( Object event )
    {
        // The listener accepts any object, so events of any other type are ignored here.
        if( !(event instanceof UserGroupNodeEvent) )
        {
            return;
        }
        // Events carry only the ID, so the current state of the group has to be read back from the
        // persistence.
        GUID id = ((UserGroupNodeEvent)event).id;
        // A linear scan over all stored groups, so the cost of each event grows with the number of
        // groups.
        for( Iterator<UserGroupInfo> it = persistence.getUserGroupInfoIterator(); it.hasNext(); )
        {
            UserGroupInfo group = it.next();
            if( group.getID().equals( id ) )
            {
                groupCache.put( id, group );
                return;
            }
        }
        // No stored group has this ID, which is how a deletion reaches the cache: the entry is
        // dropped. Removing an ID that is not cached leaves the map unchanged.
        groupCache.remove( id );
    }

    /**
     * Sends an event with the group ID through the persistence.
     *
     * @param group the changed group
     */
    private static void sendNodeEvent( UserGroupInfo group )
    {
        UserGroupNodeEvent event = new UserGroupNodeEvent();
        event.id = group.getID();
        // Every kind of change is sent the same way, so receivers do not learn which change
        // happened.
        Persistence.getInstance().sendEvent( event );
    }

    @Override
    public void groupCreated( @Nonnull UserGroupInfo group )
    {
        sendNodeEvent( group );
    }

    @Override
    public void groupDeleted( @Nonnull UserGroupInfo group )
    {
        sendNodeEvent( group );
    }

    @Override
    public void groupDataUpdated( @Nonnull UserGroupInfo group )
    {
        sendNodeEvent( group );
    }

    @Override
    public void groupParentChanged( @Nonnull UserGroupInfo group )
    {
        sendNodeEvent( group );
    }

    @Override
    public void groupDeactivated( @Nonnull UserGroupInfo group )
    {
        sendNodeEvent( group );
    }

    @Override
    public void groupReactivated( @Nonnull UserGroupInfo group )
    {
        sendNodeEvent( group );
    }

    /**
     * The old name is not sent; receivers read the new name from the reloaded group.
     */
    @Override
    public void groupRenamed( @Nonnull String oldName, @Nonnull UserGroupInfo group )
    {
        sendNodeEvent( group );
    }

    @Override
    public void groupMembersUpdated( @Nonnull UserGroupInfo group, @Nonnull Map<GUID, Set<MembershipType>> membersAdded,
                                     @Nonnull Map<GUID, Set<MembershipType>> membersRemoved )
    {
        sendNodeEvent( group );
    }

    @Override
    public void groupBinaryDataStored( @Nonnull UserGroupInfo group, @Nonnull BinaryDataKey key )
    {
        sendNodeEvent( group );
    }

    @Override
    public void groupBinaryDataDeleted( @Nonnull UserGroupInfo group, @Nonnull BinaryDataKey key )
    {
        sendNodeEvent( group );
    }

    /**
     * The event sent to the other nodes.
     */
    @JsonData
    static class UserGroupNodeEvent
    {
        /**
         * The only payload. It is set in sendNodeEvent and read in eventReceived, which the outer
         * class can do despite the field being private.
         */
        private GUID id;
    }
}
