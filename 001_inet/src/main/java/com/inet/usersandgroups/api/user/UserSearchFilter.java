package com.inet.usersandgroups.api.user;

import com.inet.search.command.SearchCommand;

/**
 * Interface to control all user account searches
 */
public interface UserSearchFilter
{

    /**
     * Applies the filter to user searches
     *
     * @param command SearchCommand to add filters to
     */
    public void customizeUserSearch( SearchCommand command );
    
    /**
     * throws an exception if user-details can not be shown
     * 
     * @param account user account
     */
    public void checkCanSeeUserDetails( UserAccount account );

}
