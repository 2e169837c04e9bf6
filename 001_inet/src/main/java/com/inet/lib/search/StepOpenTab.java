/*
 * A show step that selects the tab at the stored index of a JTabbedPane. The title of that tab
 * becomes part of the path shown for a search entry.
 */
package com.inet.lib.search;

import javax.swing.JTabbedPane;

/**
 * Selects the tab that contains the found component.
 */
public class StepOpenTab implements ShowStep {

  private JTabbedPane tabbedPane;

  private int index;

  public StepOpenTab(JTabbedPane tabbedPane, int index) {
    this.tabbedPane = tabbedPane;
    this.index = index;
  }

  public void performShowStep() {
    tabbedPane.setSelectedIndex(index);
  }

  /**
   * The title of the tab.
   */
  public String getPathName() {
    return tabbedPane.getTitleAt(index);
  }
}
