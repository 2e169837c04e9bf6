/*
 * Creates two users and a standard group that holds the users-and-groups manager permission, and
 * puts only one user in the group. The permission is then checked while each user in turn is the
 * current user through UserAccountScope. After the group is deactivated, the member fails the same
 * check.
 */
package com.inet.permissions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.UsersTestServer;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * A user in a group that grants a permission passes the check, another user does not; a deactivated group
 * grants nothing.
 */
public class PermissionCheckTest
{

    @Test
    public void groupGrantsPermission() throws Exception
    {
        UsersTestServer.start();
        UserAccount gina = UsersTestServer.createUser( "gina" );
        UserAccount hank = UsersTestServer.createUser( "hank" );
        UserGroupManager ugm = UserGroupManager.getInstance();
        // The group is created with empty data. Its permissions are set in a separate step.
        GUID managers = ugm.createGroup( "Managers", UsersAndGroups.GROUPTYPE_STANDARD, new MutableUserGroupData() );
        // The first set grants the manager permission, and the second argument is passed empty.
        ugm.updateGroupPermissions( managers, Set.of( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ), Collections.emptySet() );
        ugm.addUserToGroup( gina.getID(), managers );

        assertTrue( hasUserManagerPermission( gina ) );
        assertFalse( hasUserManagerPermission( hank ) );

        // After deactivation, the same check for the member must fail.
        ugm.deactivateGroup( managers, false );
        assertFalse( hasUserManagerPermission( gina ) );
    }

    private static boolean hasUserManagerPermission( UserAccount account )
    {
        // checkAccess takes no user argument, so the scope supplies the account to check.
        // try-with-resources ends the scope even when the check throws.
        try( UserAccountScope scope = UserAccountScope.create( account.getID() ) )
        {
            return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
        }
    }
}
