/*
 * Shows search results in a Swing list inside a popup placed under the search text field, while
 * the keyboard focus stays in that field. The field's key listener moves the list selection for Up
 * and Down and hides the popup on Escape. A KEY_ENTER property event from the field and a mouse
 * click on the list both lead to showSelectedEntry. That method hides the popup and shows the
 * selected SearchEntry. showPopup must be called after the list model is filled, because it sizes
 * the popup from the model's row count.
 */
package com.inet.lib.search;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.Popup;
import javax.swing.PopupFactory;

/**
 * The list of search results below the search field. Up and down move the selection, Enter or a click shows the
 * selected entry. The focus stays in the search field.
 */
public class SearchPopup {

  /**
   * The highest count of rows shown without scrolling.
   */
  private static final int VISIBLE_ROWS = 12;

  private final SearchTextField textField;

  private final JList list = new JList();

  private final JScrollPane scrollPane = new JScrollPane(list);

  /**
   * The open popup, or null when hidden. Escape handling and showSelectedEntry use it to tell
   * whether results are on screen.
   */
  private Popup popup;

  /**
   * Create the popup for the field of the panel.
   * 
   * @param panel the panel that holds the field
   * @param textField the search field
   */
  public SearchPopup(SearchPanel panel, SearchTextField textField) {
    this.textField = textField;
    // Neither the list nor its scroll pane can take focus, so typing keeps going into the text
    // field.
    list.setFocusable(false);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    scrollPane.setFocusable(false);
    list.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        showSelectedEntry();
      }
    });
    textField.addPropertyChangeListener(SearchTextField.KEY_ENTER, new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        showSelectedEntry();
      }
    });
    textField.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        int index = list.getSelectedIndex();
        switch (e.getKeyCode()) {
          case KeyEvent.VK_DOWN:
            // The index is clamped to the last row: with 5 rows, Down on index 4 stays at 4. With
            // no selection the index is -1, so Down selects row 0.
            index = Math.min(index + 1, list.getModel().getSize() - 1);
            break;
          case KeyEvent.VK_UP:
            // Up from no selection (-1) or from row 0 selects row 0.
            index = Math.max(index - 1, 0);
            break;
          case KeyEvent.VK_ESCAPE:
            // Escape is consumed only while a popup is open. With the popup closed, Escape stays
            // available to other handlers, such as a dialog's cancel binding.
            if (popup != null) {
              e.consume();
            }
            hidePopup();
            return;
          default:
            // Other keys are not consumed and reach the text field normally.
            return;
        }
        list.setSelectedIndex(index);
        list.ensureIndexIsVisible(index);
        // Consuming Up and Down keeps the text field from acting on them as well.
        e.consume();
      }
    });
  }

  /**
   * The list with the results.
   * 
   * @return the list
   */
  public JList getList() {
    return list;
  }

  /**
   * Show the popup below the search field with the current content of the list.
   */
  public void showPopup() {
    // Any earlier popup is hidden first, so only one is open and the new one is built with the
    // current size.
    hidePopup();
    // getLocationOnScreen needs a showing component, so nothing is shown while the field is not on
    // screen.
    if (!textField.isShowing()) {
      return;
    }
    // At most 12 rows are visible: 3 results give a list 3 rows high, and 30 results scroll.
    list.setVisibleRowCount(Math.min(VISIBLE_ROWS, list.getModel().getSize()));
    // Clearing the preferred size lets the scroll pane compute it again from the new row count
    // instead of returning the size set last time.
    scrollPane.setPreferredSize(null);
    Dimension size = scrollPane.getPreferredSize();
    // The popup is made at least as wide as the text field.
    size.width = Math.max(size.width, textField.getWidth());
    scrollPane.setPreferredSize(size);
    Point location = textField.getLocationOnScreen();
    // The popup's top-left corner is the field's bottom-left corner, in screen coordinates.
    popup = PopupFactory.getSharedInstance().getPopup(textField, scrollPane, location.x, location.y + textField.getHeight());
    popup.show();
  }

  /**
   * Hide the popup.
   */
  public void hidePopup() {
    if (popup != null) {
      popup.hide();
      popup = null;
    }
  }

  /**
   * Show the selected entry. The row with the "no results" text is not an entry and does nothing.
   */
  private void showSelectedEntry() {
    Object selected = list.getSelectedValue();
    // Without an open popup, a click or Enter does nothing. The popup is hidden before the entry
    // is shown.
    if (popup != null && selected instanceof SearchEntry) {
      hidePopup();
      ((SearchEntry) selected).show();
    }
  }
}
