package com.inet.authentication.base;

import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 * If a class implements this interface and is registered as service, it can
 * prevent temp accounts from being automatically deleted.
 */
public interface TempAccountCleanupGuard {

  /**
   * Returns true, if the account should not be deleted.
   * @param accountID guid of account.
   * @return true, if the account should be retained.
   */
  boolean retainAccount(@Nonnull GUID accountID);
}
