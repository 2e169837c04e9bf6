package com.inet.authentication.base;

import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Can be implemented as a service. It control a 2FA when using none SSO logins via the Web-Login-Form.
 */
public interface TwoFactorManager {

  /**
   * Check if there are Two-Factor-Authentication-Credentials. Practically 
   * this is a procedure. It can execute a full interactive clarification. For example, using a Dialog.
   * 
   * @param userAccount Account that have logged in.
   * @param request HttpServletRequest to get the current Session, or null.
   * @param response HttpServletResponse or null
   * @return true if the account can be logged in (valid TwoFactor credentials) false otherwise.
   */
  boolean check( @Nonnull UserAccount userAccount, @Nullable HttpServletRequest request,
                 @Nullable HttpServletResponse response );

  /**
   * Return true if the MFA is enforce or allowed, according to the settings.
   * 
   * @return true if the TwoFactor is needed to login.
   */
  boolean forceTwoFactor();

  /**
   * Check if the user has 2FA Settings or not.
   * 
   * @param userAccount UserAccount to check
   * @return true if the account has 2FA setup.
   */
  boolean hasTwoFactorSettings( @Nonnull UserAccount userAccount );

}
