package com.inet.lib.search;

/**
 * A result of the search that can be shown to the user.
 */
public interface Entry {

  /**
   * The text that is searched and displayed.
   * 
   * @return the display name
   */
  public String getDisplayName();

  /**
   * Reveal the found item to the user.
   */
  public void show();
}
