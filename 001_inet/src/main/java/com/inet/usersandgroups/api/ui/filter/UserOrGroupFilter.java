package com.inet.usersandgroups.api.ui.filter;

import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.ui.Type;

import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * An extension to filter a List of searchResultEntries of users or groups
 */
public interface UserOrGroupFilter extends NamedExtension
{
  /**
   * Get the identifier for this filter extension
   *
   * @return the identifier
   */
  @Override
  public String getExtensionName();

  /**
   * Get the display name for this filter extension
   *
   * @return the display name
   */
  public String getDisplayName();

  /**
   * Get the priority of this filter extension<br>
   * Filters with higher priorities will be executed first.
   *
   * @return the priority
   */
  public int getPriority();

  /**
   * Get the search prefix for this filter extension<br>
   *
   * @return the prefix
   */
  public String getSearchPrefix();

  /**
   * Get the type of this filter<br>
   * Defines whether only users or groups are returned
   *
   * @return the type
   */
  public @Nonnull Type getFilterType();

  /**
   * Modifies the indexed search result entries.  Remove those which should not be listed.
   *
   * @param resultEntries The search result entries of the indexer which should be handled.
   * @param searchType The type of the search.
   */
  public void filterEntries( Iterator<SearchResultEntry<GUID>> resultEntries, Type searchType );

  /**
   * Get the search Tags for the search string<br>
   * Auto-complete support depends on unique prefix definition.<br>
   * e.g. tags starting with the same characters like 'inactive' and 'installed' prevents auto-complete.
   *
   * @return the set of search tags
   */
  public default Set<SearchTag> getSupportedSearchTags(){ return null;}

  /**
   * Check if the filter is relevant for the current configuration.<br>
   * It will only be added to the filter selector when 'true' is returned
   *
   * @return true if the filter is relevant for the current configuration
   */
  public default boolean isApplicable(){ return true;}

}
