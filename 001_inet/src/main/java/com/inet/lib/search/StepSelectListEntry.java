/*
 * A show step that selects the stored row of a JList and scrolls it into view. It adds no name to
 * the path of a search entry.
 */
package com.inet.lib.search;

import javax.swing.JList;

/**
 * Selects the found entry of a list and scrolls it into view.
 */
public class StepSelectListEntry implements ShowStep {

  private JList list;

  private int index;

  public StepSelectListEntry(JList list, int index) {
    this.list = list;
    this.index = index;
  }

  public void performShowStep() {
    list.setSelectedIndex(index);
    list.ensureIndexIsVisible(index);
  }

  /**
   * Contributes no path name.
   */
  public String getPathName() {
    return null;
  }
}
