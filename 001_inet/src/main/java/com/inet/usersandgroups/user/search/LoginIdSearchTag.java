package com.inet.usersandgroups.user.search;

import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Access to the login ids only for users with the permission to create new users.
 */
public class LoginIdSearchTag extends SearchTag
{

    /**
     * create a new instance
     */
    public LoginIdSearchTag()
    {
        super( "loginid", TextSearchTokenizer.DEFAULT, 100,
               () -> UsersAndGroups.getFieldDisplayName( "loginid" ) );
    }

    @Override
    public boolean isTextSearchEnabled()
    {
        // Unlike LastAccessSearchTag, having no current user account disables text search. A
        // current user also needs the create-users permission.
        if( UserManager.getInstance().getCurrentUserAccountID() == null )
        {
            return false;
        }
        return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS );
    }
}
