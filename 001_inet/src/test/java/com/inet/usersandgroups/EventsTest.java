/*
 * Checks, against the users test server, what happens when users and groups are created. The first
 * user gets every permission and joins the administrator group, and a later user gets neither. A
 * new group leaves a line in a file below the data folder. Results show up asynchronously, so each
 * check polls with UsersTestServer.waitFor, and containsLine searches every file below the folder
 * that start returns.
 */
package com.inet.usersandgroups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserEventAdapter;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The first standard user gets all permissions and becomes an administrator, later users do not; changes are
 * written to the event log of the users and groups.
 */
public class EventsTest
{

    @Test
    public void firstUserGetsAllPermissions() throws Exception
    {
        // Each test calls start itself; the first user that the server provides is the one checked
        // here.
        UsersTestServer.start();
        UserAccount alice = UserManager.getInstance().getUserAccount( UsersTestServer.getFirstUser().getID() );
        // Every value of Permission, no fewer and no more.
        assertEquals( Set.of( Permission.values() ), alice.getPermissions() );
        // Admin membership is set asynchronously, so it is polled instead of being read once.
        assertTrue( UsersTestServer.waitFor( () -> UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUPID_ADMIN ).hasMember( alice.getID() ) ) );
    }

    @Test
    public void laterUsersGetNoPermissions() throws Exception
    {
        UsersTestServer.start();
        UserManager um = UserManager.getInstance();
        // the events run one after another, so the listener of the core has handled the new user when this one is told
        Set<GUID> told = ConcurrentHashMap.newKeySet();
        um.registerListener( new UserEventAdapter()
        {
            @Override
            public void userAccountCreated( UserAccount userAccount )
            {
                told.add( userAccount.getID() );
            }
        } );
        UserAccount bob = UsersTestServer.createUser( "bob" );
        assertTrue( UsersTestServer.waitFor( () -> told.contains( bob.getID() ) ) );
        // An empty set means the new user got no permission at all.
        assertEquals( Set.of(), um.getUserAccount( bob.getID() ).getPermissions() );
        assertFalse( UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUPID_ADMIN ).hasMember( bob.getID() ) );
    }

    @Test
    public void changesAreLogged() throws Exception
    {
        Path data = UsersTestServer.start();
        UserGroupManager.getInstance().createGroup( "Auditors", UsersAndGroups.GROUPTYPE_STANDARD, new MutableUserGroupData() );
        // "GroupCreated" and "Auditors" must appear on the same line of some log file.
        assertTrue( UsersTestServer.waitFor( () -> containsLine( data, "GroupCreated", "Auditors" ) ) );
    }

    /**
     * @param dir the folder to search
     * @param words the words of the line
     * @return true if a file below the folder has a line with all words
     */
    private static boolean containsLine( Path dir, String... words )
    {
        // Files.walk goes through all levels below dir, and try-with-resources closes the stream
        // of directory handles.
        try( Stream<Path> files = Files.walk( dir ) )
        {
            return files.filter( Files::isRegularFile ).anyMatch( file -> {
                try
                {
                    // A line counts only if it contains every word; for example, a line holding
                    // only "GroupCreated" does not match "GroupCreated", "Auditors".
                    return Files.readAllLines( file ).stream().anyMatch( line -> Stream.of( words ).allMatch( line::contains ) );
                }
                catch( IOException e )
                {
                    // not a text file
                    return false;
                }
            } );
        }
        catch( IOException e )
        {
            // The result is used in a polling condition that cannot throw checked exceptions, so
            // the failure is rethrown unchecked.
            throw new UncheckedIOException( e );
        }
    }
}
