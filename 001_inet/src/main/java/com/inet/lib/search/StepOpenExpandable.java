/*
 * A show step that expands the given ExpandableComponent so that the found component inside it
 * becomes visible. It adds no name to the path of a search entry.
 */
package com.inet.lib.search;

import com.inet.lib.swing.widgets.ExpandableComponent;

/**
 * Expands the collapsible section that contains the found component.
 */
public class StepOpenExpandable implements ShowStep {

  private ExpandableComponent expandable;

  public StepOpenExpandable(ExpandableComponent expandable) {
    this.expandable = expandable;
  }

  public void performShowStep() {
    expandable.setExpanded(true);
  }

  /**
   * Contributes no path name.
   */
  public String getPathName() {
    return null;
  }
}
