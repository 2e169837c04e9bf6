package com.inet.lib.search;

import com.inet.lib.swing.widgets.ExpandableComponent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.table.TableColumn;

/**
 * Builds SearchEntry lists by walking a Swing component tree. Each entry gets the show steps that
 * reveal its component when the entry is chosen.
 */
public class SearchUtils {

  private TreeSet<String> ignoreMatches = new TreeSet<String>();

  /**
   * This Method sets an list of componentNames and/or classNames, that should be dropped by the search.
   * 
   * The strings can be a exact component name even the full classname of a component. This is usefull,
   * if the classname is a custom class, which need custom search step implementation.
   * 
   * @param ignoreMatches the TreeSet of the list of componentNames and/or classNames that should be dropped.
   */
  public void setIgnoreMatchesList(TreeSet<String> ignoreMatches) {
    // The given set is stored, not copied. Names added to it later apply to the next walk.
    this.ignoreMatches = ignoreMatches;
  }

  /**
   * This method generates a List of SearchEntry objects for the given JComponent. For the given component it does check the component type, and
   * call further specific sub-methods to generate the components SearchEntries. If the type is common type without custom SearchSteps needed,
   * it will generare one directly.
   * 
   * @param jc the JComponet that should be searched.
   * @return a List<SearchEntry> with all discovered SearchEntries of the given JComponent and its children.
   */
  public List<SearchEntry> getSearchEntries(JComponent jc) {
    List<SearchEntry> entries = new ArrayList<SearchEntry>();

    // An ignored component yields an empty list, and its children are not searched either.
    if (!isIgnored(jc)) {
      // The order of these checks matters. Every JComponent is also a Container, so the Container
      // branch must stay last as the catch-all. Buttons, combo boxes, tables and lists are not
      // searched into.
      if (jc instanceof JLabel) {
        JLabel label = (JLabel) jc;
        // A label with labelFor set names the labelled component, so showing the entry highlights
        // and focuses that component instead of the label.
        JComponent c = (JComponent) label.getLabelFor();

        final String text = label.getText();
        if (c != null) {
          SearchEntry searchEntry = new SearchEntry(text, c);
          //add steps
          searchEntry.addShowStep(new StepHighlight(c));
          searchEntry.addShowStep(new StepSetFocus(c));
          entries.add(searchEntry);
        } else {
          SearchEntry searchEntry = new SearchEntry(text, label);
          //add steps
          searchEntry.addShowStep(new StepHighlight(label));
          searchEntry.addShowStep(new StepSetFocus(label));
          entries.add(searchEntry);
        }
      } else if (jc instanceof Searchable) {
        // A Searchable builds its own entries and can call back into this instance for its
        // children.
        entries.addAll(((Searchable) jc).getSearchEntries(this));
      } else if (jc instanceof JButton) {
        JButton button = (JButton) jc;
        List<SearchEntry> buttonEntries = new ArrayList<SearchEntry>();

        //add the text of the button as a option
        SearchEntry buttonText = new SearchEntry(button.getText(), button);
        buttonText.addShowStep(new StepHighlight(button));
        buttonText.addShowStep(new StepSetFocus(button));
        buttonEntries.add(buttonText);
        entries.addAll(buttonEntries);

      } else if (jc instanceof JToggleButton) {
        JToggleButton button = (JToggleButton) jc;
        List<SearchEntry> buttonEntries = new ArrayList<SearchEntry>();

        //add the text of the button as a option
        SearchEntry buttonText = new SearchEntry(button.getText(), button);
        buttonText.addShowStep(new StepHighlight(button));
        buttonText.addShowStep(new StepSetFocus(button));
        buttonEntries.add(buttonText);
        entries.addAll(buttonEntries);

      } else if (jc instanceof JComboBox) {
        entries.addAll(getComboBoxSearchEntries((JComboBox) jc));
      } else if (jc instanceof JTable) {
        entries.addAll(getTableSearchEntries((JTable) jc));
      } else if (jc instanceof JList) {
        entries.addAll(getListSearchEntries((JList) jc));
      } else if (jc instanceof ExpandableComponent) {
        entries.addAll(getExpandableSearchEntries((ExpandableComponent) jc));
      } else if (jc instanceof JTabbedPane) {
        entries.addAll(getTabbedPaneSearchEntries((JTabbedPane) jc));
      } else if (jc instanceof Container) {
        // The cast selects the Container overload, which walks the children. Without it this
        // method would call itself with the same argument forever.
        entries.addAll(getSearchEntries((Container) jc));
      }
    }
    return entries;
  }

  /**
   * This method generates a list of SearchEntry objects for all JComponent typed children or sub-children of this Container.
   * 
   * @param ctn the Container that should be searched.
   * @return a List<SearchEntry> with all discovered SearchEntries of the Child JComponents.
   */
  public List<SearchEntry> getSearchEntries(Container ctn) {
    List<SearchEntry> entries = new ArrayList<SearchEntry>();

    try {
      Container container = ctn;
      // The child count is read once. If children are removed during the walk, getComponent throws
      // ArrayIndexOutOfBoundsException, which is caught below.
      final int numComponents = container.getComponentCount();
      for (int i = 0; i < numComponents; i++) {
        Component child;
        // Children that are not JComponents are skipped.
        if ((child = container.getComponent(i)) instanceof JComponent) {
          entries.addAll(getSearchEntries((JComponent) child));
        }
      }
    } catch (ArrayIndexOutOfBoundsException ex) {
      // ignored, the entries collected so far are returned
    }
    return entries;
  }

  private List<SearchEntry> getExpandableSearchEntries(ExpandableComponent expandableComponent) {
    List<SearchEntry> entries = new ArrayList<SearchEntry>();

    if (expandableComponent.getContent() instanceof JComponent) {
      final JComponent ctn = (JComponent) expandableComponent.getContent();
      entries = getSearchEntries(ctn);

      // The title's entries also get the open step, so a match on the title opens the expandable
      // too.
      entries.addAll(getSearchEntries((JComponent) expandableComponent.getTitle()));
      Iterator<SearchEntry> iter = entries.iterator();
      while (iter.hasNext()) {
        SearchEntry entry = iter.next();
        // Appended after each entry's own steps.
        entry.addShowStep(new StepOpenExpandable(expandableComponent));
      }
    }
    return entries;
  }

  private List<SearchEntry> getTabbedPaneSearchEntries(final JTabbedPane tabbedPane) {
    List<SearchEntry> entries = new ArrayList<SearchEntry>();

    for (int i = 0; i < tabbedPane.getTabCount(); i++) {
      // Each tab contributes the entries of its content plus one entry named by the tab title.
      List<SearchEntry> tabEntries = getSearchEntries((JComponent) tabbedPane.getComponentAt(i));

      final int finalIndex = i;
      // Reports the tab header's bounds and the pane as parent, so a highlight step can mark the
      // tab itself rather than its content.
      JComponent tabRect = new JComponent() {
        @Override
        public Rectangle getBounds() {
          return tabbedPane.getBoundsAt(finalIndex);
        }

        @Override
        public Container getParent() {
          return tabbedPane;
        }
      };

      SearchEntry tabEntry = new SearchEntry(tabbedPane.getTitleAt(i), (JComponent) tabbedPane.getComponentAt(i));
      tabEntry.addShowStep(new StepHighlight(tabRect));
      tabEntries.add(tabEntry);

      Iterator<SearchEntry> iter = tabEntries.iterator();
      while (iter.hasNext()) {
        SearchEntry entry = iter.next();
        // Every entry of the tab, including entries from nested tabbed panes, gets this tab's open
        // step and path name. The inner steps come first.
        StepOpenTab step = new StepOpenTab(tabbedPane, i);
        entry.addShowStep(step);
        entry.addPathName(step.getPathName());
      }

      entries.addAll(tabEntries);
    }

    return entries;
  }

  private List<SearchEntry> getListSearchEntries(final JList list) {
    List<SearchEntry> entries = new ArrayList<SearchEntry>();

    // Elements are checked with isIgnored by class name or toString, not by component name.
    for (int i = 0; i < list.getModel().getSize(); i++) {
      Object val = list.getModel().getElementAt(i);
      if (!isIgnored(val)) {
        SearchEntry entry = new SearchEntry(getItemDisplayValue(val), list);
        final int finalIndex = i;
        JComponent listRect = new JComponent() {
          @Override
          public Rectangle getBounds() {
            // Bounds are computed on each call, so the highlight follows the list's current layout
            // rather than its layout at build time.
            return list.getCellBounds(finalIndex, finalIndex);
          }

          @Override
          public Container getParent() {
            return list;
          }
        };
        entry.addShowStep(new StepHighlight(listRect));
        entry.addShowStep(new StepSelectListEntry(list, i));
        entries.add(entry);
      }
    }

    return entries;
  }

  private List<SearchEntry> getTableSearchEntries(final JTable table) {
    List<SearchEntry> entries = new ArrayList<SearchEntry>();

    // Header entries come first, one per column of the header's column model, and only highlight
    // the header cell.
    for (int i = 0; i < table.getTableHeader().getColumnModel().getColumnCount(); i++) {
      TableColumn column = table.getTableHeader().getColumnModel().getColumn(i);
      SearchEntry entry = new SearchEntry(getItemDisplayValue(column.getHeaderValue()), table);
      final int finalIndex = i;
      JComponent headerRect = new JComponent() {
        @Override
        public Rectangle getBounds() {
          return table.getTableHeader().getHeaderRect(finalIndex);
        }

        @Override
        public Container getParent() {
          return table.getTableHeader();
        }
      };
      entry.addShowStep(new StepHighlight(headerRect));
      entries.add(entry);
    }

    for (int col = 0; col < table.getModel().getColumnCount(); col++) {
      for (int row = 0; row < table.getModel().getRowCount(); row++) {
        Object val = table.getModel().getValueAt(row, col);
        // Only String cell values become entries. Other types are skipped. Cells are visited
        // column by column.
        if (val instanceof String) {
          final int finalRow = row;
          final int finalCol = col;
          JComponent tableCellRect = new JComponent() {
            @Override
            public Rectangle getBounds() {
              return table.getCellRect(table.convertRowIndexToView(finalRow), table.convertColumnIndexToView(finalCol), true);
            }

            @Override
            public Container getParent() {
              return table;
            }
          };
          SearchEntry entry = new SearchEntry(getItemDisplayValue(val), table);
          entry.addShowStep(new StepHighlight(tableCellRect));
          entry.addShowStep(new StepSelectRow(table, col, row));
          entries.add(entry);
        }
      }
    }

    return entries;
  }

  private List<SearchEntry> getComboBoxSearchEntries(JComboBox box) {
    List<SearchEntry> list = new ArrayList<SearchEntry>();

    // Every item gets an entry that highlights and focuses the box. A null item gets an empty
    // name.
    for (int x = 0; x < box.getItemCount(); x++) {
      Object item = box.getItemAt(x);
      SearchEntry entry = new SearchEntry(getItemDisplayValue(item), box);

      entry.addShowStep(new StepHighlight(box));
      entry.addShowStep(new StepSetFocus(box));
      list.add(entry);
    }
    return list;
  }

  /**
   * This Method is called internally to generate the displayvalue of objects. You may override to display items in a more readable form.
   * 
   * @param item an item of a TableCell, TableColumnHeader, ListItem or ComboBoxItem.
   * @return a String that represents the item
   */
  protected String getItemDisplayValue(Object item) {
    // Null becomes "" so entries never get a null name from here.
    if (item == null) {
      return "";
    }
    return item.toString();
  }

  private boolean isIgnored(Object o) {
    try {
      String name = null;

      if (o instanceof Component) {
        name = ((Component) o).getName();
      } else if (o != null) {
        name = o.toString();
      }

      // A full class name match ignores the object regardless of its name.
      boolean ret = o != null && ignoreMatches.contains(o.getClass().getName());

      // Without a class match, a Component is matched by getName(), any other object by
      // toString().
      if (ret || name == null) {
        return ret;
      }

      return ignoreMatches.contains(name);
    } catch (ClassCastException ex) {
      return false;
    }
  }

}
