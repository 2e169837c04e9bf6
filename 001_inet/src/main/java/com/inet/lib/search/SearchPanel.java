/*
 * Hosts the search field in a toolbar and relays queries to a Searcher. Text edits and gaining
 * focus call search(false), which forwards non-empty text or hides the popup. The Searcher answers
 * through property changes: "match" fills the popup list, and "update" reruns the query with
 * isUpdate true.
 */
package com.inet.lib.search;

import java.awt.FlowLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SearchPanel extends JToolBar implements PropertyChangeListener {

  private SearchTextField textField = new SearchTextField();

  private Searcher searcher;

  private SearchPopup popup;

  private DocumentListener documentListener = new DocumentListener() {
    public void removeUpdate(DocumentEvent e) {
      search(false);
    }

    public void insertUpdate(DocumentEvent e) {
      search(false);
    }

    public void changedUpdate(DocumentEvent e) {
      search(false);
    }
  };

  private KeyListener keyListener = new KeyListener() {
    public void keyTyped(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyPressed(KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_ENTER) {
        // Consuming the press keeps the field's own Enter binding from firing; SearchTextField
        // reacts on key release instead.
        e.consume();
      }
    }
  };

  public SearchPanel() {
    super();
    final SearchPanel panel = this;
    setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 20));
    setAlignmentY(JToolBar.CENTER_ALIGNMENT);
    setFloatable(false);
    setBorderPainted(false);
    setOpaque(false);

    popup = new SearchPopup(this, textField);
    textField.getDocument().addDocumentListener(documentListener);

    textField.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        panel.search(false);
      }
    });
    textField.addKeyListener(keyListener);

    textField.setColumns(35);
    textField.setAlignmentY(CENTER_ALIGNMENT);

    add(textField);
    setOpaque(false);
    // Gaining focus runs search, which throws while no Searcher is set, so setSearcher must be
    // called before this queued request runs.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        textField.requestFocus();
      }
    });
  }

  private void search(boolean isUpdate) {
    if (searcher == null) {
      throw new IllegalStateException("No Searcher initalized");
    }
    // An empty field hides the popup instead of querying, as when the clear button empties it.
    if (textField.getText().length() > 0) {
      searcher.search(textField.getText(), isUpdate);
    } else {
      popup.hidePopup();
    }
  }

  public void propertyChange(PropertyChangeEvent evt) {
    if ("match".equals(evt.getPropertyName())) {
      Object value = evt.getNewValue();
      if (value instanceof ListModel) {
        ListModel model = (ListModel) value;
        if (model.getSize() > 0) {
          popup.getList().setModel(model);
          // Preselects the first hit; a Boolean true as event source refreshes the list without
          // opening the popup.
          popup.getList().setSelectedIndex(0);
          Object source = evt.getSource();
          if (source instanceof Boolean && (Boolean) source) {
            return;
          }
          popup.showPopup();
        } else {
          popup.hidePopup();
        }
      }
    } else if ("update".equals(evt.getPropertyName())) {
      search(true);
    }
  }

  /**
   * Must run before any edit or focus gain; results arrive through the listener registered here.
   */
  public void setSearcher(Searcher searcher) {
    this.searcher = searcher;
    this.searcher.addPropertyChangeListener(this);
  }
}
