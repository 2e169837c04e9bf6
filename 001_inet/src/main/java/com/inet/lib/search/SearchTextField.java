/*
 * Extends a text field with a clear icon, a placeholder and key hooks. A right margin enlarged by
 * the icon width holds the icon, and a click in that margin empties the text. While the field is
 * empty and unfocused, a gray italic placeholder is drawn. Releasing Enter fires KEY_ENTER at once
 * and filter_enter_event later on the event queue, and the menu shortcut with F focuses the field
 * and selects its text.
 */
package com.inet.lib.search;

import com.inet.lib.core.LibBase;
import com.inet.lib.i18n.Msg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

public class SearchTextField extends JTextField {

  public static final String KEY_ENTER = "key_enter";

  private Icon clearIcon = LibBase.getInstance().getIcon("searchdelete.png");

  private MouseInputAdapter mouseHandler = new ClearButtonHandler();

  public SearchTextField() {
    addMouseListener(mouseHandler);
    addMouseMotionListener(mouseHandler);
    addKeyListener(new KeyListener() {
      public void keyTyped(KeyEvent e) {
      }

      public void keyReleased(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          // Old and new values differ, so each release produces an event.
          firePropertyChange(KEY_ENTER, false, true);
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              firePropertyChange("filter_enter_event", false, true);
            }
          });
        }
      }

      public void keyPressed(KeyEvent e) {
      }
    });
    setName("SearchTextField");
    addFocusListener(new FocusListener() {
      public void focusLost(FocusEvent e) {
        repaint();
      }

      public void focusGained(FocusEvent e) {
        repaint();
      }
    });
    KeyStroke keyStrokeToFind = KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
    // Bound in the focused window, so the shortcut works while any component of the window has
    // focus.
    getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStrokeToFind, "Find");
    getActionMap().put("Find", new AbstractAction() {

      public void actionPerformed(ActionEvent e) {
        if (!requestFocusInWindow()) {
          requestFocus();
        }
        selectAll();
      }
    });
  }

  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    // The icon starts where the widened right inset begins, leaving it the icon width plus 2 px
    // and the border's own inset.
    int x = getWidth() - getInsets().right;
    int y = (getHeight() - clearIcon.getIconHeight()) / 2;
    if (isEnabled() && getText().length() > 0) {
      clearIcon.paintIcon(this, g, x, y);
    }
  }

  public void paint(Graphics g) {
    super.paint(g);
    // Drawn after the normal paint so it sits on top; the focus listener's repaints make it appear
    // and disappear.
    if (!hasFocus() && getText().length() == 0) {
      Font font = g.getFont();
      Font f = font.deriveFont(Font.ITALIC);
      // The font height serves as the baseline y.
      int h = g.getFontMetrics().getHeight();
      g.setColor(Color.gray);
      Graphics2D g2d = (Graphics2D) g;
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setFont(f);
      g.drawString(Msg.getMsg("Search.search"), getInsets().left, h);
    }
  }

  @Override
  public Insets getInsets() {
    Insets insets = super.getInsets();
    // Widening the right inset stops the text before the icon and defines the clickable clear
    // area.
    insets.right += clearIcon.getIconWidth() + 2;
    return insets;
  }

  final class ClearButtonHandler extends MouseInputAdapter {
    private SearchTextField tf = SearchTextField.this;

    public void mouseReleased(MouseEvent e) {
      // Hits within the right inset from the right edge count as the clear button; emptying the
      // text fires document events, such as those SearchPanel listens to.
      if ((tf.getWidth() - e.getPoint().x) <= tf.getInsets().right)
        tf.setText("");
    }

    public void mouseMoved(MouseEvent e) {
      if ((tf.getWidth() - e.getPoint().x) <= tf.getInsets().right)
        tf.setCursor(Cursor.getDefaultCursor());
      tf.setCursor((tf.getWidth() - e.getPoint().x) <= tf.getInsets().right ? Cursor.getDefaultCursor() : Cursor
          .getPredefinedCursor(Cursor.TEXT_CURSOR));
    }
  }
}
