/*
 * Checks that UserAccountScope sets the current user for the length of a try block, and that a
 * nested privileged scope grants the manager permission and gives the outer user back when it
 * closes. Try-with-resources closes the inner scope before the outer one, and the restoring
 * depends on that order.
 */
package com.inet.usersandgroups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import org.junit.jupiter.api.Test;

/**
 * A block runs as another user, and nested scopes restore the outer user.
 */
public class UserAccountScopeTest
{

    @Test
    public void blockRunsAsUser() throws Exception
    {
        UsersTestServer.start();
        UserAccount eve = UsersTestServer.createUser( "eve" );
        UserManager um = UserManager.getInstance();

        try( UserAccountScope scope = UserAccountScope.create( eve.getID() ) )
        {
            assertEquals( eve.getID(), um.getCurrentUserAccountID() );
            // eve is not the first account of the server, so she has no manager permission of her
            // own.
            assertFalse( SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) );
            try( UserAccountScope privileged = UserAccountScope.createPrivileged() )
            {
                assertTrue( SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) );
            }
            assertEquals( eve.getID(), um.getCurrentUserAccountID() );
        }
        assertNull( um.getCurrentUserAccountID() );
    }
}
