/*
 * Activates a control in one of two forms: with more than one element, index 0 is a JList whose
 * value at index 1 gets selected and scrolled to; otherwise index 0 is a JToggleButton that gets
 * clicked. Both act only while the control is showing, and a wrong element type surfaces as
 * IllegalStateException.
 */
package com.inet.lib.search;

import javax.swing.JList;
import javax.swing.JToggleButton;

public class StepOpenControl implements ShowStep {

  private Object[] activateObjects;

  public StepOpenControl(Object[] activateObjects) {
    this.activateObjects = activateObjects;
  }

  public void performShowStep() {
    try {
      if (activateObjects.length > 1) {
        JList list = (JList) activateObjects[0];
        if (list.isShowing()) {
          list.setSelectedValue(activateObjects[1], true);
        }
        return;
      }
      JToggleButton button = (JToggleButton) activateObjects[0];
      if (button.isShowing()) {
        button.doClick();
      }
    } catch (ClassCastException cex) {
      throw new IllegalStateException("Unknown activateObjects in ControlPanel", cex); //$NON-NLS-1$
    }
  }

  public String getPathName() {
    try {
      // Same form test as performShowStep, so the path name is the list value's text or the
      // button's text, with the tooltip used when the text is empty.
      if (activateObjects.length > 1) {
        return activateObjects[1].toString();
      }
      String tmpStr = ((JToggleButton) activateObjects[0]).getText();
      if (!"".equals(tmpStr)) { //$NON-NLS-1$
        //if getText isn't empty, we return the displayname, otherwise the tooltip
        return tmpStr;
      } else {
        return ((JToggleButton) activateObjects[0]).getToolTipText();
      }
    } catch (ClassCastException cex) {
      throw new IllegalStateException("Unknown activateObjects in ControlPanel", cex); //$NON-NLS-1$
    }
  }

}
