package com.inet.lib.search;

import java.util.List;

/**
 * A component that provides its own search entries.
 */
public interface Searchable {

  /**
   * Create the search entries of this component.
   * 
   * @param searchUtils the utils that collect the entries of child components
   * @return the entries
   */
  public List<SearchEntry> getSearchEntries(SearchUtils searchUtils);

  /**
   * Set the searcher that searches this component.
   * 
   * @param searcher the searcher
   */
  public void setSearcher(Searcher searcher);

  /**
   * Set the objects that make this component visible, for example the button of a navigation bar.
   * 
   * @param activateObjects the objects, see {@link StepOpenControl}
   */
  public void setActivateObjects(Object... activateObjects);
}
