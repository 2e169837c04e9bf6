package com.inet.permissions;

import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Configuration class for permission checks.
 */
public class PermissionCheckScope
{
    /**
     * May be null. Then getUserGroups is empty and only the all-users group can grant a
     * permission.
     */
    private final UserAccount userAccount;

    private final UserGroupManager groupManager;

    /**
     * Default constructor. Uses the user logged in to the current session.
     */
    public PermissionCheckScope()
    {
        // The session user is captured once at construction.
        userAccount = UserManager.getInstance().getCurrentUserAccount();
        groupManager = UserGroupManager.getInstance();
    }

    /**
     * Constructor to define the user to use in the check.
     *
     * @param userAccount to check for, can be null
     */
    public PermissionCheckScope( UserAccount userAccount )
    {
        this.userAccount = userAccount;
        this.groupManager = UserGroupManager.getInstance();
    }

    /**
     * Constructor to define the user to use in the check and the group manager to use to obtain the groups.
     *
     * @param userAccount to check for, can be null
     * @param groupManager to use to search for the groups
     */
    public PermissionCheckScope( UserAccount userAccount, UserGroupManager groupManager )
    {
        this.userAccount = userAccount;
        this.groupManager = groupManager;
    }

    /**
     * Constructor to define the user and the components to check for permission for.
     *
     * @param userAccountID the id of the user to check for
     * @param userManager to use to obtain the user account
     * @param groupManager to use for the checks
     */
    public PermissionCheckScope( GUID userAccountID, UserManager userManager, UserGroupManager groupManager )
    {
        // The account is resolved once here, not on each check.
        this.userAccount = userManager.getUserAccount( userAccountID );
        this.groupManager = groupManager;
    }

    /**
     * Get the user for which the permission check should run. Can be null, in that case, the permission must be granted
     * by a group.
     *
     * @return the user or null
     */
    public UserAccount getUserAccount()
    {
        return userAccount;
    }

    /**
     * Get the group containing the permissions for all users.
     *
     * @return the all users group
     */
    public UserGroupInfo getAllUsersGroup()
    {
        // Looked up by id on every call.
        return groupManager.getGroup( UsersAndGroups.GROUPID_ALLUSERS );
    }

    /**
     * Get all the group for the configured user. If no user is configured, an empty set is returned.
     *
     * @return the groups for that this user is in
     */
    @Nonnull
    public Set<UserGroupInfo> getUserGroups()
    {
        if( userAccount == null )
        {
            return Collections.emptySet();
        }
        // Group membership is queried anew on every call.
        return groupManager.getGroupsForUser( userAccount.getID() );
    }
}
