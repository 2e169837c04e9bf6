/*
 * A show step that requests the keyboard focus for the component within its window; the request
 * can be refused. It adds no path name.
 */
package com.inet.lib.search;

import javax.swing.JComponent;

/**
 * Moves the focus to the found component.
 */
public class StepSetFocus implements ShowStep {

  private JComponent component;

  public StepSetFocus(JComponent component) {
    this.component = component;
  }

  public void performShowStep() {
    component.requestFocusInWindow();
  }

  /**
   * Contributes no path name.
   */
  public String getPathName() {
    return null;
  }
}
