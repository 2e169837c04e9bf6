package com.inet.usersandgroups.api.user;

import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.groups.UserGroupKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This service manages NAMES of the AuthGroups of the users.
 * NAMES, not data!
 *
 */
public class AuthGroupManager
{

  /**
   * Created on the first getInstance call.
   */
  private static AuthGroupManager instance;
  private final IndexSearchEngine<String> searchEngine;
  private final AuthGroupNameCache nameCache;

  /**
   * Creates a new manager for AuthGroups
   *
   * @throws IOException when the initialisation of the SearchEngine fails
   */
  private AuthGroupManager() throws IOException
  {
    searchEngine = new IndexSearchEngine<>( "authgroupname", null, true, String.class );
    // Every cache entry and change notification uses the "names" key registered here.
    searchEngine.addTag( new SearchTag( "names", 0 ) );
    nameCache = new AuthGroupNameCache();
    searchEngine.setData( nameCache );
  }

  /**
   * Get an instance of the manager
   *
   * @return the AuthGroupManager
   */
  public static AuthGroupManager getInstance()
  {
    if( instance == null )
    {
      synchronized( AuthGroupManager.class )
      {
        if( instance == null )
        {
          try
          {
            instance = new AuthGroupManager();
          }
          catch( IOException e )
          {
            // If construction fails, instance stays null, so the next call tries again.
            ErrorCode.throwAny( e );
          }
        }
      }
    }
    return instance;
  }

  /**
   * Creates a sorted list of all AuthGroup names which start with the given characters
   *
   * @param startChars user input, with start-characters
   * @return the matching names, sorted case-insensitively
   */
  public @Nonnull List<String> createDisplayValuesIterator( String startChars )
  {
    SearchCommand command = new SearchCommand( "names", SearchCondition.SearchTermOperator.StartsWith, startChars );
    Set<String> names = searchEngine.simpleSearch( command );
    List<String> nameList = new ArrayList<>( names );
    // Case-insensitive order, so "admins" and "Admins" sort next to each other.
    Collections.sort( nameList, String.CASE_INSENSITIVE_ORDER );
    return nameList;
  }

  /**
   * @return the searchEngine for filling the filter for groups and categories
   */
  public IndexSearchEngine<String> getSearchEngine()
  {
    return searchEngine;
  }

  /**
   * Synchronize both sets of group names, which belong to one user<br>
   * This allows incremental updates of the groups
   *
   * @param oldValues the old group names, which are currently present in the filter
   * @param newValues the new group names, which should be present in the filter
   */
  void syncAuthGroupNames( @Nonnull Set<String> oldValues, @Nonnull Set<String> newValues )
  {
    // Both sets are keyed by lower case, so names that differ only in case count as one group. If
    // one set holds two case variants, only one of them survives.
    Map<String, String> oldMap = new HashMap<>();
    for (String oldEntry : oldValues) {
      oldMap.put(oldEntry.toLowerCase(), oldEntry);
    }

    Map<String, String> newMap = new HashMap<>();
    for (String newEntry : newValues) {
      newMap.put(newEntry.toLowerCase(), newEntry);
    }

    // Remove removed entries
    for( Map.Entry<String, String> oldEntry : oldMap.entrySet() )
    {
      String oldKey = oldEntry.getKey();
      String oldValue = oldEntry.getValue();

      // Same name ignoring case. If only the spelling changed, e.g. "Sales" to "sales", the old
      // spelling is removed and the new one announced.
      if( newMap.containsKey( oldKey ) )
      {
        //entry is present in both list, check for case-changed values
        if( !newValues.contains( oldEntry.getValue() ) )
        {
          nameCache.remove( oldValue );
          nameCache.notifyEntryAdded( newMap.get( oldKey ) );
        }

      }
      else
      {
        //entry was only present in oldValues

        if( !isAuthGroupNameUsed( oldValue ) )
        {
          // Other accounts may still carry this name, so it is removed only when the user index no
          // longer finds it.
          nameCache.remove( oldValue );
        }

      }

    }

    // Add new entries
    for( Map.Entry<String, String> newEntry : newMap.entrySet() )
    {
      String newKey = newEntry.getKey();
      String newValue = newEntry.getValue();

      // Names that differ only in case from an old name were handled above. A new name is
      // announced only once the user index finds it.
      if (!oldMap.containsKey( newKey ) && isAuthGroupNameUsed( newValue ) )
      {
        nameCache.notifyEntryAdded( newValue );
      }
    }
  }

  /**
   * Removes the given AuthGroup names from the filter, if no user account uses them anymore.
   *
   * @param oldEntries the group names to check
   */
  public void clearUserAuthGroupNames( @Nonnull Set<String> oldEntries )
  {
    // With an empty new set, every old name goes through the removal branch.
    syncAuthGroupNames( oldEntries, Collections.emptySet() );
  }

  /**
   * When a group name is no longer in used, it can be removed from the filter
   *
   * @param oldAuthGroupName the group name to check for
   * @return true if the group is present of some user account data
   */
  private boolean isAuthGroupNameUsed( String oldAuthGroupName )
  {
    // An exact Equals search on the user index; a single hit counts as used.
    if( UserManager.getRecoveryEnabledInstance().getSearchEngine().search( new SearchCommand( "authgroupname", SearchCondition.SearchTermOperator.Equals, oldAuthGroupName ) ).getEntries().isEmpty() )
    {
      return false;
    }
    return true;
  }

  /**
   * A search data cache to populate the current state of the AuthGroups
   */
  private static class AuthGroupNameCache extends AbstractSearchDataCache
  {

    @Override
    public @Nonnull Iterator<String> iterator()
    {
      UserManager userManager = UserManager.getRecoveryEnabledInstance();
      Iterator<GUID> iterator = userManager.getIteratorOverUserAccountIDs( BaseUserManager.ROLES_KEY );
      // The set drops names shared by several accounts, but names that differ only in case are
      // kept separately.
      Set<String> filled = new HashSet<>();
      while( iterator.hasNext() )
      {
        GUID keyID = iterator.next();
        Set<UserGroupKey> authKeys = userManager.getAuthGroupsForUser( keyID );
        for( UserGroupKey key : authKeys )
        {
          filled.add( key.getName() );
        }
      }
      return filled.iterator();
    }

    /**
     * Notifies all listeners that a name was added.
     *
     * @param obj the added name
     */
    void notifyEntryAdded( String obj )
    {
      SearchDataCacheChangeListener[] listeners = getListeners();
      for( SearchDataCacheChangeListener listener : listeners )
      {
        // Listeners receive the same single-entry map that createCacheEntry builds.
        listener.entryAdded( obj, Collections.singletonMap( "names", obj ) );
      }
    }

    /**
     * Notifies all listeners that a name was removed.
     *
     * @param obj the removed name
     */
    void remove( String obj )
    {
      SearchDataCacheChangeListener[] listeners = getListeners();
      for( SearchDataCacheChangeListener listener : listeners )
      {
        listener.entryRemoved( obj, Collections.singletonMap( "names", obj ) );
      }
    }

    @Override
    public @Nullable Map getCacheEntry( @Nonnull Object obj )
    {
      return createCacheEntry( (String)obj );
    }

    public @Nullable Map<String, Object> createCacheEntry( @Nonnull String element )
    {
      return Collections.singletonMap( "names", element );
    }
  }
}
