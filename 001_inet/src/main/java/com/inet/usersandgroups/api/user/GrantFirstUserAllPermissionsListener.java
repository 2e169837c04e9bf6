package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * If the first standard user is created, it gets all available permissions.
 */
public class GrantFirstUserAllPermissionsListener extends UserEventAdapter
{

  /**
   * {@inheritDoc}
   */
  @Override
  public void userAccountCreated( @Nonnull UserAccount userAccount )
  {
    if( userAccount.getAccountType() != UserAccountType.Standard)
    {
      return;
    }
    UserManager userManager = UserManager.getInstance();
    UserAccount master = userManager.getUserAccount( UserManager.MASTER_ACCOUNT_ID );
    // A master account with a last access other than 0 has been used, and that disables this
    // grant.
    if( master != null && master.getLastAccess() != 0 )
    {
      // if master was used, no new admin should be created by this listener
      return;
    }

    SearchCommand cmd = new SearchCommand( "useraccounttype", SearchCondition.SearchTermOperator.Equals, UserAccountType.Standard.name() );
    // Only whether more than one standard account exists matters, so the search stops after 3
    // hits.
    cmd.setResultLimit( 3 );
    Set<GUID> result = userManager.getSearchEngine().simpleSearch( cmd );
    if( result.size() > 1 )
    {
      // if more than one standard user is created, no new admin should be created by this listener
      return;
    }

    GUID userAccountID = userAccount.getID();

    // assign all permissions
    userManager.updateUserPermissions( userAccountID, Set.of( Permission.values() ), Collections.emptySet() );

    // add Administrator group

    UserGroupManager ugm = UserGroupManager.getInstance();
    ugm.addUserToGroup( userAccountID, ugm.getGroup( UsersAndGroups.GROUP_ADMINISTRATORS.getName(), UsersAndGroups.GROUPTYPE_ADMIN ).getID() );
  }

}
