package com.inet.authentication;

import com.inet.annotations.PublicApi;

/**
 * Class that helps to check if a user is in a certain group.
 *
 */
@PublicApi
public interface UserInGroupChecker
{

  /**
   * Check if given user is in the given group.
   *
   * @param userInfo is the user, may not be null
   * @param group is the group name, may not be null
   * @return true if user is in group
   */
  boolean isUserInGroup( WebUserInfo userInfo, String group );
}
