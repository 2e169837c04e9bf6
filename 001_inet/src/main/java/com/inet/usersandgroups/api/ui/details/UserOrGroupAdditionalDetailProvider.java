package com.inet.usersandgroups.api.ui.details;

import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.List;

/**
 * Provide additional details for users and groups in the UserManager details view.
 */
public interface UserOrGroupAdditionalDetailProvider
{

    /**
     * Provide more details about the user. The details are added above the title inside a box.
     * 
     * @param user the user to provide the details for
     * @return a list of details or null if no details are rendered
     */
    public List<UserOrGroupAdditionalDetail> getAdditionalUserDetails( UserAccount user );

    /**
     * Provide more details about the group. The details are added above the title inside a box.
     * 
     * @param group the group to provide the details for
     * @return a list of details or null if no details are rendered
     */
    public List<UserOrGroupAdditionalDetail> getAdditionalGroupDetails( UserGroupInfo group );
}
