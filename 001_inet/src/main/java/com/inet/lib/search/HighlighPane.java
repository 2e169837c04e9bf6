/*
 * Draws a fading-in rounded outline around each registered component on a transparent overlay.
 * Showing the pane starts a 30 ms Swing timer. Each tick raises step by one until it reaches steps
 * and then repaints, so the outline grows more opaque while its margin tightens. Hiding stops the
 * timer and forgets the areas.
 */
package com.inet.lib.search;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class HighlighPane extends JComponent implements ActionListener {
  private List<JComponent> highlightAreas = new ArrayList<JComponent>();

  private Timer timer;

  private int step;

  private int steps = 15;

  private Color color = new Color(255, 0, 0);

  private float backgroundTransparency = 0.2F;

  private float highlightTransparency = 0.6F;

  private JComponent clipComponent;

  public HighlighPane() {
    setOpaque(false);
  }

  public HighlighPane(int steps) {
    this.steps = steps;
    setOpaque(false);
  }

  public void setColor(Color color) {
    this.color = color;
  }

  public void setSteps(int steps) {
    this.steps = steps;
  }

  public void setBackgroundTransparentcy(float bgTranparency) {
    this.backgroundTransparency = bgTranparency;
  }

  public void setHightlightArea(JComponent component) {
    highlightAreas.add(component);
  }

  /**
   * Reporting no point as inside lets mouse events pass through the overlay to the components
   * beneath.
   */
  public boolean contains(int x, int y) {
    return false;
  }

  public void setClipComponent(JComponent clipComponent) {
    this.clipComponent = clipComponent;
  }

  @Override
  protected void paintComponent(Graphics g) {
    for (JComponent area : highlightAreas) {
      if (area != null) {
        // Area bounds are in its parent's coordinates, so they are converted into this pane's
        // coordinates before drawing.
        Rectangle rect = SwingUtilities.convertRectangle(area.getParent(), area.getBounds(), this);
        if (rect != null) {
          if (clipComponent != null) {
            final Rectangle clip = SwingUtilities.convertRectangle(clipComponent, clipComponent
                .getVisibleRect(), this);
            g.clipRect(clip.x, clip.y, clip.width, clip.height);
          }

          // With steps 15 and the default settings, step 0 gives alpha 0 and a 34 px margin; step
          // 15 gives alpha 255, a 4 px margin, fill alpha 30 and border alpha 153.
          int alpha = (int) (255F * step / steps);
          g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), (int) (alpha * backgroundTransparency * highlightTransparency)));
          int diff = (steps - step) * 2 + 4;
          g.fillRoundRect(rect.x - diff, rect.y - diff, rect.width - 1 + 2 * diff, rect.height - 1 + 2 * diff, 6, 6);

          g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), (int) (alpha * highlightTransparency)));
          g.drawRoundRect(rect.x - diff, rect.y - diff, rect.width - 1 + 2 * diff, rect.height - 1 + 2 * diff, 6, 6);
        }
      }
    }
  }

  public void setVisible(boolean visible) {
    if (timer == null) {
      timer = new Timer(30, this);
    }
    if (visible) {
      timer.start();
      timer.setDelay(30);
      timer.setCoalesce(false);
    } else {
      timer.stop();
      // The registered areas are cleared, so they must be added again before the next showing.
      highlightAreas.clear();
    }
    // Reset so each showing restarts the animation from fully transparent.
    step = 0;
    super.setVisible(visible);
  }

  public void actionPerformed(ActionEvent e) {
    if (step < steps) {
      step++;
      repaint();
    }
  }

}
