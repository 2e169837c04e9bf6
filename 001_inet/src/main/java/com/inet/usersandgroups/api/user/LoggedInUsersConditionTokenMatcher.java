/*
 * Provides the "loggedinusers" search tag, which turns a search value into a prefiltered set of
 * user account IDs. A user counts as logged in when an active HTTP session accessed within the
 * last three minutes has a login processor with a user account ID. The localized "true" text or an
 * empty value selects those IDs, the localized "false" text selects all indexed accounts minus
 * them, and any other value selects none. The tag is suggested and searchable only for a signed-in
 * user holding the user manager admin permission.
 */
package com.inet.usersandgroups.api.user;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.http.ExpandableHttpSessionListener;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.command.ConditionTokenMatcher;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.UsersAndGroups;

import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 *  This token allows to search for all account that are currently logged in
 *
 */
public class LoggedInUsersConditionTokenMatcher implements ConditionTokenMatcher<GUID>
{

  @Override
  public @Nonnull String getTag()
  {
    return "loggedinusers";
  }

  @Override
  public @Nonnull String getDisplayName()
  {
    return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.loggedinusers.matcher" );
  }

  @Override
  public @Nonnull SearchExpression createSearchExpression( @Nonnull String value, @Nonnull SearchCondition.SearchTermOperator operator, boolean caseSensitive, boolean fullSearch )
  {
    // The bare tag with no value acts like the "true" value.
    if( value.isEmpty() )
    {
      return new PrefilteredSearchExpression( getRecentlyActiveUserIDs() );
    }
    // Values are matched against the translations for the current thread's client locale, so users
    // must type the wording of their own UI language.
    Locale locale = ClientLocale.getThreadLocale();
    if( value.equalsIgnoreCase( CoreSystemStructureProvider.INSTANCE.translate( locale, "license.info.true" ) ) )
    {
      return new PrefilteredSearchExpression( getRecentlyActiveUserIDs() );
    }
    else if( value.equalsIgnoreCase( CoreSystemStructureProvider.INSTANCE.translate( locale, "license.info.false" ) ) )
    {
      return new PrefilteredSearchExpression( getInactiveUserIDs() );
    }
    // An unknown value gives an empty set, so the search finds nothing instead of failing.
    return new PrefilteredSearchExpression( Collections.emptySet() );
  }

  private HashSet<GUID> getRecentlyActiveUserIDs()
  {
    HashSet<GUID> ids = new HashSet<>();
    // This is a cutoff, not the current time: if the clock reads 1,000,000 ms, sessions last
    // accessed at 820,000 ms or later are counted.
    long now = System.currentTimeMillis()-3 * 60 * 1000;
    // sessions, that were used within the last 3 minutes
    for( HttpSession session : ExpandableHttpSessionListener.getActiveSessions() )
    {
      if( session.getLastAccessedTime() >= now )
      {
        LoginProcessor loginProcessor = LoginManager.getLoginProcessor( session );
        // Sessions with no login processor or no account ID are skipped, since they belong to
        // nobody signed in.
        if( loginProcessor != null )
        {
          GUID userAccountID = loginProcessor.getUserAccountID();
          if( userAccountID != null )
          {
            ids.add( userAccountID );
          }
        }
      }
    }
    return ids;
  }

  private Set<GUID> getInactiveUserIDs()
  {
    // A StartsWith search for the empty string matches every indexed account ID; the recently
    // active ones are then subtracted.
    Set<GUID> allIDs = UserManager.getRecoveryEnabledInstance().getSearchEngine().simpleSearch( new SearchCommand( "useraccountid", SearchCondition.SearchTermOperator.StartsWith, "" ) );
    allIDs.removeAll( getRecentlyActiveUserIDs() );
    return allIDs;
  }

  @Override
  public boolean isSuggestedTag()
  {
    return isTextSearchEnabled();
  }

  @Override
  public boolean isTextSearchEnabled()
  {
    // Without a current user the tag is disabled before any permission check runs.
    if( UserManager.getInstance().getCurrentUserAccountID() == null )
    {
      return false;
    }
    return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN );
  }

  @Override
  public @Nonnull Iterator<String> createDisplayValuesIterator( String start, Predicate<GUID> alreadyUsed )
  {
    Locale locale = ClientLocale.getThreadLocale();
    String trueRepresentation = CoreSystemStructureProvider.INSTANCE.translate( locale, "license.info.true" );
    String falseRepresentation = CoreSystemStructureProvider.INSTANCE.translate( locale, "license.info.false" );
    ArrayList<String> list = new ArrayList<>();
    // The lower-cased translation is compared with start as given, so start has to be lower case
    // to match.
    if( trueRepresentation.toLowerCase().startsWith( start ) )
    {
      list.add( trueRepresentation );
    }
    if( falseRepresentation.toLowerCase().startsWith( start ) )
    {
      list.add( falseRepresentation );
    }
    list.sort( null );
    return list.iterator();
  }

}
