package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupKey;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Get the Auth Group membership of a user.<br>
 * Needed to remove outdated entries of a user.
 */
public interface AuthGroupMembersProvider
{
  /**
   * Test for the membership of a user inside an AuthGroup
   *
   * @param name the AuthGroup name
   * @return The IDs of all members of this auth group
   */
  public Set<GUID> getAuthGroupMemberIDs( String name );

  /**
   * Get all Auth Groups of a user
   *
   * @param userAccountID the ID of the {@link UserAccount} to be tested
   * @return A set of all groups of this user
   */
  public @Nonnull Set<UserGroupKey> getAuthGroupsForUser( GUID userAccountID );


}
