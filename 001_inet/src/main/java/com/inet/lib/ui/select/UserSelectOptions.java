/*
 * Offers active user accounts as select options by querying the `UserManager`'s index search
 * engine with an active condition and optional display-name tokens. The hits are then read in the
 * display-name tag's order, inserted into a list kept sorted with the client locale's collator,
 * and sliced to the requested page. Reading stops early once enough accounts lie before the page
 * end. Listing requires the users-and-groups manager permission. `convertValue` resolves a single
 * stored GUID or GUID string to an option.
 */
package com.inet.lib.ui.select;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.ui.SelectOptionsRequest;
import com.inet.lib.ui.UISelectOptions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.user.search.SearchTagActive;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Provides a user selection implementation for user interface select options.
 */
public class UserSelectOptions implements UISelectOptions {

  /**
   * Identifier of this select options.
   */
  public static final String NAME = "options.user";

  @Nonnull
  @Override
  public String getExtensionName() {
    return NAME;
  }

  @Override
  public SelectOption convertValue( Object obj ) {
    if (obj == null) {
      return null;
    }
    try {
      String id = obj.toString();
      // A GUID is used as is, and anything else is parsed from its string form. A parse failure is
      // logged in the catch block and yields null.
      GUID userID = obj instanceof GUID ? (GUID)obj : GUID.valueOf( id );
      var manager = UserManager.getInstance();
      UserAccount userAccount = manager.getUserAccount( userID );
      if( userAccount != null ) {
        String imageLocation = "?method=usersandgroupsmanager_geticon&hash=user%0A" + userAccount.getID().toString() + "&modified=" + userAccount.getLastModified() + "&size=32";
        return new SelectOption( id, userAccount.getDisplayName(), imageLocation, 0, false, false, null );
      }
      // An unknown user ID still yields an option, with the raw ID as both value and label.
      return new SelectOption( id, id );
    } catch (Throwable e) {
      UsersAndGroups.LOGGER.error( e );
      return null;
    }
  }

  @Nonnull
  @Override
  public SelectOptionResult getSelectValues( @Nonnull SelectOptionsRequest request ) {
    // Without the manager permission the result is empty with a total of zero.
    if(!SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER)) {
      return new SelectOptionResult( 0, List.of() );
    }

    String filter = request.getSearchTerm();
    if ( filter == null ) {
      filter = "";
    }
    filter = filter.toLowerCase();
    UserManager manager = UserManager.getInstance();

    IndexSearchEngine<GUID> searchEngine = manager.getSearchEngine();
    // create a search expression that searches for active accounts whose display name contains any of the search terms
    AndSearchExpression searchExpression = new AndSearchExpression();
    searchExpression.add( new SearchCondition( "active", SearchCondition.SearchTermOperator.Equals, String.valueOf( SearchTagActive.valueAsInt( true ) ) ) );
    @Nonnull
    SearchTag searchTagDisplayName = searchEngine.getTag( "useraccountdisplayname" );
    // The filter is split with the display-name tag's own tokenizer, so the tokens match how that
    // tag was indexed. With no tokens, for example on an empty filter, only the active condition
    // applies and every active account matches.
    Set<String> tokens = searchTagDisplayName.getTokenizer().tokens( filter, 1 );
    if( !tokens.isEmpty() ) {
      // The tokens are combined with OR, so an account matches when its display name contains any
      // one of them.
      OrSearchExpression tokenSearchExpression = new OrSearchExpression();
      for( String token : tokens ) {
        tokenSearchExpression.add( new SearchCondition( "useraccountdisplayname", SearchCondition.SearchTermOperator.Contains, token ) );

      }
      searchExpression.add( tokenSearchExpression );
    }
    SearchCommand searchCommand = new SearchCommand( searchExpression );

    // limit the result size of the search
    final int requestedSize = request.getCurrentSize() + request.getChunkSize() * 2;
    // The search limit is at least 10000 and grows with deep paging. For example, `currentSize` 50
    // and chunk 25 give a `requestedSize` of 100 and a limit of 10000.
    searchCommand.setResultLimit( Math.max( 10000, requestedSize ) );
    Set<GUID> matchingIDs = searchEngine.simpleSearch( searchCommand );

    // insert the accounts sorted by display name
    Set<GUID> addedIDs = new HashSet<>();
    List<UserAccount> userAccounts = new ArrayList<>();
    Comparator<UserAccount> comparator = Comparator.comparing( UserAccount::getDisplayName, Collator.getInstance( ClientLocale.getThreadLocale() ) );
    // IDs come in the display-name tag's order, and only those found by the search above are kept.
    var iterator = searchEngine.createIdsIterator( searchTagDisplayName, true, t -> matchingIDs.contains( t ) );
    while( iterator.hasNext() ) {
      GUID id = iterator.next();
      // An ID yielded more than once is only processed the first time.
      if( addedIDs.add( id ) ) {
        UserAccount account = manager.getUserAccount( id );
        // An ID whose account can no longer be loaded is skipped.
        if( account == null ) {
          continue;
        }
        // A binary-search insert keeps the list sorted by the collator. A negative result `-(p+1)`
        // is turned back into the insertion point, so -4 becomes 3.
        int index = Collections.binarySearch( userAccounts, account, comparator );
        if( index < 0 ) {
          index = -(index + 1);
        }
        userAccounts.add( index, account );
        // already read over requested size, do not read more accounts
        if( index >= requestedSize ) {
          break;
        }
      }
    }

    // The accounts are sliced to the requested page, with both ends clamped to the number of
    // accounts read.
    List<UserAccount> chunkAccounts = userAccounts.subList( Math.min( request.getCurrentSize(), userAccounts.size() ),
                                                            Math.min( request.getCurrentSize() + request.getChunkSize(), userAccounts.size() ) );
    List<SelectOption> selectOptions = new ArrayList<>();
    for( UserAccount userAccount : chunkAccounts ) {
      String imageLocation = "?method=usersandgroupsmanager_geticon&hash=user%0A" + userAccount.getID().toString() + "&modified=" + userAccount.getLastModified() + "&size=32";
      selectOptions.add( new SelectOption( userAccount.getID().toString(), userAccount.getDisplayName(), imageLocation, 0, false, false, null ) );
    }

    // The total is the number of search hits, not the number of accounts read. It can exceed the
    // list when reading stopped early or accounts were missing.
    return new SelectOptionResult( matchingIDs.size(), selectOptions );
  }
}
