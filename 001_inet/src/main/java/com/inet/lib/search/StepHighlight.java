/*
 * Highlights a component for two seconds. It puts a HighlighPane on the glass pane of the
 * component's root pane, then a one-shot Swing timer restores the previous glass pane.
 */
package com.inet.lib.search;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Highlights the found area for a moment with a {@link HighlighPane} on the glass pane of its window.
 */
public class StepHighlight implements ShowStep {

  /**
   * How long the highlight stays, in milliseconds.
   */
  private static final int DURATION = 2000;

  private JComponent area;

  public StepHighlight(JComponent area) {
    this.area = area;
  }

  public void performShowStep() {
    // the area can be a stand-in component that only reports bounds and parent, so the root pane
    // is found through the parents
    final JRootPane rootPane = SwingUtilities.getRootPane(area);
    // A component that is not inside a root pane cannot be highlighted, so the step does nothing.
    if (rootPane == null) {
      return;
    }
    // The old glass pane is kept so it can be put back after DURATION.
    final Component oldGlassPane = rootPane.getGlassPane();
    final HighlighPane pane = new HighlighPane();
    pane.setHightlightArea(area);
    rootPane.setGlassPane(pane);
    pane.setVisible(true);
    Timer timer = new Timer(DURATION, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        pane.setVisible(false);
        // The old pane is restored only if this highlight is still installed, so a glass pane set
        // in the meantime, for example by a later highlight, is not replaced.
        if (rootPane.getGlassPane() == pane) {
          rootPane.setGlassPane(oldGlassPane);
        }
      }
    });
    // The timer fires once, on the event dispatch thread.
    timer.setRepeats(false);
    timer.start();
  }

  /**
   * Contributes no path name.
   */
  public String getPathName() {
    return null;
  }
}
