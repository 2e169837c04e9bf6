/*
 * Checks that the user and group search indexes pick up new entries, and that their start-up
 * vetoes are over once the shared test server is running. The indexes are updated asynchronously,
 * so each search is repeated through UsersTestServer.waitFor for up to 10 seconds until the new ID
 * appears.
 */
package com.inet.usersandgroups;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.id.GUID;
import com.inet.plugin.veto.VetoManager;
import com.inet.search.SearchResultEntry;
import com.inet.search.veto.UserSearchIndexVetoPower;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The user search and the group search find a new user and a new group by their names.
 */
public class SearchTest
{

    @Test
    public void findUserAndGroup() throws Exception
    {
        UsersTestServer.start();
        UserManager um = UserManager.getInstance();
        UserAccount ivy = um.createUserAccount( UserAccountType.Standard, MutableUserData.of( UsersAndGroups.FIELD_LASTNAME, "Ivanova" ) );
        // The lower-case query "ivanov" is only the beginning of the stored last name "Ivanova",
        // so the match ignores case and accepts a prefix; hits are compared by ID, not by name.
        assertTrue( UsersTestServer.waitFor( () -> um.search( "ivanov", Collections.emptyList(), Collections.emptyList(), 10, null )
                                                     .getEntries().stream().map( SearchResultEntry::getId ).anyMatch( ivy.getID()::equals ) ) );

        UserGroupManager ugm = UserGroupManager.getInstance();
        GUID marketing = ugm.createGroup( "Marketing", UsersAndGroups.GROUPTYPE_STANDARD, new MutableUserGroupData() );
        // The group index is polled the same way, and the lower-case group name must return the
        // GUID that createGroup gave.
        assertTrue( UsersTestServer.waitFor( () -> ugm.search( "marketing", Collections.emptyList(), Collections.emptyList(), 10, null )
                                                      .getEntries().stream().map( SearchResultEntry::getId ).anyMatch( marketing::equals ) ) );
    }

    /**
     * The user and group search indexes hold back the start of the server as a veto until they are built.
     */
    @Test
    public void searchIndexVetoEnds() throws Exception
    {
        UsersTestServer.start();
        // start() already waits until nothing is vetoed, so here the index veto type must be
        // marked as processed and both veto powers must answer null, meaning no veto.
        assertTrue( VetoManager.getInstance().isAlreadyProcessed( UserSearchIndexVetoPower.TYPE ) );
        assertNull( UserManager.getVetoPower().checkForVeto() );
        assertNull( UserGroupManager.getVetoPower().checkForVeto() );
    }
}
