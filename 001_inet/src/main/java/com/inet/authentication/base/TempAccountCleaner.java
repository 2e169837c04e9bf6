/*
 * Deletes temporary user accounts once no session uses them. This happens at logout, when a
 * session ends and no other active session belongs to the same account, and in a sweep scheduled
 * after plugin vetoes finish without a veto. Each path ends in deleteIfTemp, which rechecks the
 * account type and lets registered TempAccountCleanupGuard services keep an account. Whether an
 * account is in use is judged by the login processor stored with each active HTTP session.
 */
package com.inet.authentication.base;

import com.inet.authentication.LoginListener;
import com.inet.authentication.LoginProcessor;
import com.inet.http.ExpandableHttpSessionListener;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.veto.VetoType;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Automatic cleanup of the temp accounts.
 */
public class TempAccountCleaner implements LoginListener, ServerPluginManagerListener, HttpSessionListener {

  @Override
  public void vetoFinished( @Nullable VetoType type ) {
    // A null veto type starts the one-off sweep; any other value schedules nothing.
    if (type == null) {
      scheduleCleanup();
    }
  }

  private void scheduleCleanup() {
    DefaultTimerTask timerTask = new DefaultTimerTask()
    {

      @Override
      public void runImpl() throws Throwable {
        // The timer task hands the search and the deletions to the common ForkJoinPool instead of
        // running them on the timer thread.
        ForkJoinPool.commonPool().execute( () -> {
          UserManager userManager = UserManager.getInstance();
          SearchCommand search = new SearchCommand( "useraccounttype", SearchCondition.SearchTermOperator.Equals,
                  UserAccountType.Temp.name() );
          Set<GUID> userAccounts = userManager.getSearchEngine().simpleSearch( search );
          HashSet<GUID> openAccounts = null;
          for (GUID id : userAccounts) {
            UserAccount account = userManager.getUserAccount( id );
            if (account == null) {
              continue;
            }
            // The set of account IDs held by active sessions is built once, lazily, for the first
            // found account that still exists. If no such account exists, sessions are never
            // scanned.
            if (openAccounts == null) {
              openAccounts = new HashSet<>();
              for (HttpSession session : ExpandableHttpSessionListener.getActiveSessions()) {
                LoginProcessor loginProcessor = LoginManager.getLoginProcessor( session );
                if (loginProcessor != null) {
                  GUID id2 = loginProcessor.getUserAccountID();
                  if (id2 != null) {
                    openAccounts.add( id2 );
                  }
                }
              }
            }
            if (openAccounts.contains( id )) {
              continue;
            }
            deleteIfTemp( account );
          }
        } );
      }
    };
    // The sweep starts 60000 ms, that is one minute, after scheduling.
    DefaultTimer.getInstance().schedule( timerTask, 60000 );
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void sessionCreated( HttpSessionEvent se ) {
    // do nothing
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void sessionDestroyed( HttpSessionEvent sessionEvent ) {
    HttpSession destroyedSession = sessionEvent.getSession();
    LoginProcessor loginManager = LoginManager.getLoginProcessor( destroyedSession );
    if (loginManager == null) {
      return;
    }
    GUID userAccountID = loginManager.getUserAccountID();
    if (userAccountID == null) {
      return;
    }
    String destroyedSessionID = destroyedSession.getId();
    // The destroyed session may still be listed as active, so it is skipped by ID; any other
    // session with the same account keeps the account.
    for (HttpSession session : ExpandableHttpSessionListener.getActiveSessions()) {
      if (Objects.equals( destroyedSessionID, session.getId() )) {
        continue;
      }
      loginManager = LoginManager.getLoginProcessor( session );
      if (loginManager != null) {
        if (Objects.equals( userAccountID, loginManager.getUserAccountID() )) {
          return;
        }
      }
    }
    // The account may already be gone; deleteIfTemp does nothing for null.
    deleteIfTemp( UserManager.getInstance().getUserAccount( userAccountID ) );
  }


  /**
   * Only accounts of type Temp are touched, and the first guard that returns true stops the
   * deletion. The deletion runs inside a privileged UserAccountScope that try-with-resources
   * closes again. Exceptions are logged, not thrown, so callers such as the session listener carry
   * on.
   */
  private static void deleteIfTemp( @Nullable UserAccount account ) {
    if (account != null && account.getAccountType() == UserAccountType.Temp) {
      GUID accountID = account.getID();
      Collection<TempAccountCleanupGuard> guards =
              ServerPluginManager.getInstance().get( TempAccountCleanupGuard.class );
      for (TempAccountCleanupGuard guard : guards) {
        if (guard.retainAccount( accountID )) {
          return;
        }
      }
      try {
        LoginProcessor.LOGGER.info( "Destroying Temp User ID: " + accountID + "; Username: "
                + account.getDisplayName() );
        try (UserAccountScope privilegedScope = UserAccountScope.createPrivileged()) {
          UserManager.getInstance().deleteUserAccount( accountID );
        }
      } catch (Exception e) {
        LoginProcessor.LOGGER.error( e );
      }
    }
  }

  @Override
  public void userLoggedIn( @Nonnull UserAccount userAccount, @Nonnull LoginProcessor login ) {
    // do nothing
  }

  @Override
  public void userLoggedOut( @Nonnull UserAccount userAccount ) {
    // Deletes the temp account at logout without checking whether other sessions still use it.
    deleteIfTemp( userAccount );
  }
}
