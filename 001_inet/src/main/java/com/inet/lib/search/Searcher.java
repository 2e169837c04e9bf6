package com.inet.lib.search;

import com.inet.lib.i18n.Msg;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class Searcher {
  /*
   * This class is the main controller of the Searching Functions. It uses a PropertyChangeSupport to notify listeners
   * about updates and search results.
   */

  PropertyChangeSupport changeSupport;
  List<SearchEntry> entries = new ArrayList<SearchEntry>(); //the actual collected search entries to look further into on search events
  private JComponent rootComponent;
  private TreeSet<String> ignoreMatches;
  private SearchUtils searchUtils = new SearchUtils();

  /**
   * Resolved once when the class is loaded.
   */
  static String noResultsMessage = Msg.getMsg("Search.no_results"); //$NON-NLS-1$

  /**
   * Higher priority first (b minus a).
   */
  Comparator<SearchEntry> entryComparator = new Comparator() {

    public int compare(Object o1, Object o2) {
      SearchEntry a = (SearchEntry) o1;
      SearchEntry b = (SearchEntry) o2;
      return b.getPrio() - a.getPrio();
    }

  };

  public Searcher() {
    initialize();
  }

  public Searcher(JComponent root) {
    rootComponent = root;
    initialize();
  }

  private void initialize() {
    changeSupport = new PropertyChangeSupport(this);
    ignoreMatches = new TreeSet<String>();
  }

  /**
   * Rebuilds entries on the calling thread. The walk holds this instance's lock.
   */
  public synchronized void update() {
    entries.clear();
    // While the walk runs, this entry matches any query with score 100. It is removed once the
    // walk finishes.
    SearchEntry loadingEntry = new SearchEntry("loading...", null) { //$NON-NLS-1$
      @Override
      public int isResultOf(String[] args) {
        return 100;
      }
    };
    entries.add(loadingEntry);
    // Shares the ignore set with SearchUtils, so addIgnoreMatch and removeIgnoreMatch take effect
    // on the next update.
    searchUtils.setIgnoreMatchesList(ignoreMatches);
    entries.addAll(searchUtils.getSearchEntries(rootComponent));
    entries.remove(loadingEntry);
    // Listeners are notified on the event dispatch thread.
    SwingUtilities.invokeLater(new Runnable() { //fire the update event of the loading task
      public void run() {
        changeSupport.firePropertyChange("update", false, true); //$NON-NLS-1$
      }
    });
  }

  public void setRootComponent(JComponent root) {
    rootComponent = root;
  }

  private Thread searchThread; //the current search thread, a new search interrupts the previous one

  public void search(final String query, final boolean silentSearch) {

    if (rootComponent == null) {
      throw new IllegalStateException("No root component set"); //$NON-NLS-1$
    }

    // The previous thread checks interruption only just before publishing. Its results are dropped
    // only if the interrupt arrives before that check.
    if (searchThread != null) {
      searchThread.interrupt();
    }
    searchThread = new Thread() {

      @Override
      public void run() {
        final DefaultListModel model = new DefaultListModel();

        List<SearchEntry> result = new ArrayList<SearchEntry>();

        synchronized (Searcher.this) {
          if (entries != null) {
            Iterator<SearchEntry> iter = entries.iterator();
            while (iter.hasNext()) {
              SearchEntry e = iter.next();
              if (e.getDisplayName() != null) {
                // The query is split on whitespace. Only entries scoring above 0 are kept.
                int i = e.isResultOf(query.split("\\s+")); //$NON-NLS-1$
                if (i > 0) {
                  result.add(e);
                }
              }
            }
          }
        }

        SearchEntry[] array = result.toArray(new SearchEntry[result.size()]);
        Arrays.sort(array, entryComparator);
        for (int i = 0; i < array.length; i++) {
          model.addElement(array[i]);
        }

        if (model.isEmpty()) {
          // On no match the model holds a String, not a SearchEntry, so listeners must handle both
          // element types.
          model.addElement(noResultsMessage);
        }

        if (isInterrupted()) {
          return;
        }
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            // The event source carries the silentSearch flag, the old value the query, and the new
            // value the result model.
            changeSupport.firePropertyChange(new PropertyChangeEvent(Boolean.valueOf(silentSearch), "match", query, model)); //$NON-NLS-1$
          }
        });
      }
    };
    searchThread.start();
  }

  /**
   * This Method adds an component name or a full class name (with extended package like "com.example.MyExampleClass").
   * 
   * @param string the component name or full class name to ignore
   * @return true if the name was not already ignored
   */
  public boolean addIgnoreMatch(String string) throws ClassCastException {
    return ignoreMatches.add(string);
  }

  public boolean removeIgnoreMatch(String string) throws ClassCastException {
    return ignoreMatches.remove(string);
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
    changeSupport.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    changeSupport.removePropertyChangeListener(l);
  }

}
