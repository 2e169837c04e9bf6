/*
 * Starts the users test server, registers a recording dispatcher next to the built-in ones, and
 * drives NotificationManager in two ways. One is a direct send to a user; the other is generators
 * that create a notification for a period key. Each recorded string "userId title isGenerated"
 * shows which path delivered a notification. A second generator with the same id and period key
 * must deliver nothing new, while a new period key delivers once more. The shared generator id
 * lets the final unregister remove it.
 */
package com.inet.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.id.GUID;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.UsersTestServer;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

import org.junit.jupiter.api.Test;

/**
 * A notification reaches the registered dispatchers once, a generator sends once per period.
 */
public class NotificationTest
{

    /**
     * Records the dispatched notifications.
     */
    static class RecordingDispatcher implements NotificationDispatcher
    {
        /**
         * A CopyOnWriteArrayList, because generated notifications arrive while the test thread
         * polls, reads and clears the list.
         */
        final List<String> received = new CopyOnWriteArrayList<>();

        @Override
        public @Nonnull String getExtensionName()
        {
            return "notificationdispatcher.test";
        }

        @Override
        public String getDisplayName()
        {
            return "Test";
        }

        @Override
        public void dispatchNotification( GUID userId, Notification notification, boolean isGenerated )
        {
            // One string per call, for example "<id> Disk false" for a direct send, so the count
            // and order can be compared as a plain list.
            received.add( userId + " " + notification.getTitle() + " " + isGenerated );
        }

        @Override
        public boolean isForWebNotifications()
        {
            return true;
        }
    }

    /**
     * A generator for one user with a period key.
     */
    static class TestGenerator extends NotificationGenerator
    {
        private final GUID   user;

        private final String period;

        TestGenerator( GUID user, String period )
        {
            this.user = user;
            this.period = period;
        }

        @Override
        public @Nonnull GUID getId()
        {
            // All instances return this same id. The test relies on that when it registers again
            // with the same period and when it unregisters by id.
            return new GUID( "testgenerator" );
        }

        @Override
        public String getGroupingKey()
        {
            return null;
        }

        @Override
        public boolean isForCurrentUser()
        {
            return false;
        }

        @Override
        public @Nonnull Notification createNotification()
        {
            // The period key becomes the notification text, so each period yields a different
            // notification.
            return new Notification( "Generated", period );
        }

        @Override
        public Set<GUID> getTargetUserIds( @Nonnull Set<GUID> receiverToNotify )
        {
            // Ignores the suggested receivers and always targets the single user given to the
            // constructor.
            return Set.of( user );
        }

        @Override
        public String getPeriodKey()
        {
            return period;
        }
    }

    @Test
    public void dispatchAndGenerate() throws Exception
    {
        UsersTestServer.start();
        UserAccount nina = UsersTestServer.createUser( "nina" );
        RecordingDispatcher dispatcher = new RecordingDispatcher();
        DynamicExtensionManager.getInstance().register( NotificationDispatcher.class, dispatcher );
        // Besides the test dispatcher, the built-in log dispatcher is expected among the
        // registered ones.
        assertTrue( DynamicExtensionManager.getInstance().get( NotificationDispatcher.class ).stream().anyMatch( LogNotificationDispatcher.class::isInstance ) );

        NotificationManager manager = NotificationManager.getInstance();
        manager.sendNotification( nina.getID(), new Notification( "Disk", "Low" ) );
        // A direct send is checked right away without waiting, and it is flagged as not generated.
        assertEquals( List.of( nina.getID() + " Disk false" ), dispatcher.received );

        dispatcher.received.clear();
        manager.registerGenerator( new TestGenerator( nina.getID(), "p1" ) );
        // The generated notification is awaited by polling and arrives with isGenerated true.
        assertTrue( UsersTestServer.waitFor( () -> dispatcher.received.size() == 1 ) );
        manager.registerGenerator( new TestGenerator( nina.getID(), "p1" ) );
        // A fixed pause gives a wrongful second delivery time to happen before the list is
        // asserted to still hold one entry.
        Thread.sleep( 500 );
        assertEquals( List.of( nina.getID() + " Generated true" ), dispatcher.received );
        // A new period key makes the generator send again, so the count goes to two.
        manager.registerGenerator( new TestGenerator( nina.getID(), "p2" ) );
        assertTrue( UsersTestServer.waitFor( () -> dispatcher.received.size() == 2 ) );
        // Unregistered by the shared id at the end of the test.
        manager.unregisterGenerator( new GUID( "testgenerator" ) );
    }
}
