package com.inet.lib.search;

/**
 * One UI action that reveals a found item, for example opening a tab or highlighting a component.
 */
public interface ShowStep {

  /**
   * Perform the action.
   */
  public void performShowStep();

  /**
   * The name of the container that this step opens. It is shown as part of the path of a search entry.
   * 
   * @return the name or null if the step contributes no path
   */
  public String getPathName();
}
