/*
 * Logs in a temporary account. The constructor finds or creates the user account for the login ID
 * and grants it the given permissions, and throws if no account results. The processor reports the
 * temp login source and the Temp account type, which TempAccountCleaner deletes on, and answers
 * role queries from an optional role set.
 */
package com.inet.authentication.base;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.LoginRoles;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * LoginProcessor for a temporary user account with the given permissions and optional roles.
 */
public class TempLoginProcessor extends LoginProcessor implements LoginRoles {

  private final String loginID;

  private GUID userAccountID;

  private final Set<String> roles;

  @Nonnull
  private String userDisplayName;

  TempLoginProcessor( @Nonnull String loginID, @Nonnull String userDisplayName, @Nonnull Permission... permissions ) {
    // Set.of throws on null or duplicate permissions.
    this( loginID, userDisplayName, Set.of( permissions ), null );
  }

  public TempLoginProcessor( @Nonnull String loginID, @Nonnull String userDisplayName, @Nonnull Set<Permission> permissions,
                      @Nullable Set<String> roles ) {
    super( null );
    // The fields are assigned before the account lookup, so overridden methods such as
    // createNewUserData and getLoginID can read them if the lookup calls them.
    this.userDisplayName = userDisplayName;
    this.loginID = loginID;
    this.roles = roles;

    UserAccount userAccount = getOrCreateUserAccount( loginID );
    if (userAccount == null) {
      throw new ClientMessageException( "User Account could not be created." );
    }
    userAccountID = userAccount.getID();
    UserManager.getInstance().updateUserPermissions( userAccountID, permissions, Collections.emptySet() );
  }

  @Override
  protected @Nonnull MutableUserData createNewUserData() {
    MutableUserData userData = super.createNewUserData();
    // Splits on single spaces. "Mary Ann Smith" gives last name "Smith" and first name "Mary Ann",
    // after the emptied last slot is joined and trimmed. A single word such as "Ada" becomes the
    // first name only.
    String[] split = userDisplayName.split( " " );
    if (split.length == 1) {
      userData.put( UsersAndGroups.FIELD_FIRSTNAME, userDisplayName );
    } else {
      userData.put( UsersAndGroups.FIELD_LASTNAME, split[split.length - 1] );
      split[split.length - 1] = "";
      userData.put( UsersAndGroups.FIELD_FIRSTNAME, String.join( " ", split ).trim() );
    }
    return userData;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull String getLoginSource() {
    return TempAuthenticationProvider.NAME;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable String getLoginID() {
    return loginID;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull UserAccountType getUserAccountType() {
    return UserAccountType.Temp;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean supportsRoles() {
    // A null role set means roles are unsupported; isWebUserInRole then answers false and getRoles
    // an empty set.
    return roles != null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isWebUserInRole( String role ) {
    return roles != null && roles.contains( role );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull Set<String> getRoles() {
    return roles != null ? roles : Collections.emptySet();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean isCreateUserAccountSupported() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GUID getUserAccountID() {
    return userAccountID;
  }
}
