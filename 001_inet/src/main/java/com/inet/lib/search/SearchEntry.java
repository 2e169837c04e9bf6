/*
 * Holds one searchable item: a caption, its component, a chain of path names and steps that reveal
 * it. isResultOf scores the caption tokens and path names against search terms and stores the
 * score for getPrio; show replays the steps.
 */
package com.inet.lib.search;

import com.inet.lib.util.StringFunctions;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class SearchEntry implements Entry {

  private final String displayName;

  private String[] searchTokens;

  private final JComponent component;

  private ArrayList<String> pathNames = new ArrayList<String>();

  private int prio = 0;

  private List<ShowStep> stepList = new ArrayList<ShowStep>();

  public SearchEntry(String caption, JComponent component) {
    this.displayName = caption;
    this.component = component;
    if (caption != null) {
      // Tokens come from two splits, by whitespace and at each word boundary after the start.
      // "Font Size" thus yields Font, Size, Font, a space and Size.
      searchTokens = caption.split("\\s+");

      String[] splitByWord = caption.split("(?!^)\\b");
      String[] result = new String[searchTokens.length + splitByWord.length];
      System.arraycopy(searchTokens, 0, result, 0, searchTokens.length);
      System.arraycopy(splitByWord, 0, result, searchTokens.length, splitByWord.length);
      searchTokens = result;
    }
  }

  public String getDisplayName() {
    return displayName;
  }

  public void show() {
    // Steps run in reverse order of addition.
    for (int i = getStepList().size() - 1; i >= 0; i--) {
      getStepList().get(i).performShowStep();
    }
  }


  public int isResultOf(String[] strings) {
    int priotemp = 0;
    if (displayName == null || "".equals(displayName))
      return 0;
    for (int j = 0; j < strings.length; j++) {
      int count = 0;
      for (int i = 0; i < searchTokens.length; i++) {
        // Each token is tested against the lower-cased term followed by a * wildcard. Each match
        // adds 2, so a word present in both splits adds 4.
        if (StringFunctions.likeCaseSensitive(searchTokens[i].toLowerCase(), strings[j].toLowerCase() + "*")) {
          count++;
          count++;
        }
      }
      for (int i = 0; i < pathNames.size(); i++) {
        if (pathNames.get(i) != null) {
          if (StringFunctions.likeCaseSensitive(pathNames.get(i).toLowerCase(), strings[j].toLowerCase() + "*")) {
            count++;
          }
        }
      }
      // Every term must match somewhere; otherwise the entry scores 0 and prio keeps its previous
      // value.
      if (count == 0) {
        return 0;
      }
      // The score is the last term's count, not a sum over terms.
      priotemp = count;
    }
    prio = priotemp;
    return prio;
  }

  public void addShowStep(ShowStep aStep) {
    getStepList().add(aStep);
  }

  public void addPathName(String str) {
    pathNames.add(str);
  }

  public String toString() {
    // With path names a, b, c added in that order, this gives "<html><b>Name</b> &lt; c - b - a
    // &gt;</html>".
    String str = new String("<html><b>" + displayName + "</b>");
    for (int i = pathNames.size() - 1; i >= 0; i--) {
      if (i == pathNames.size() - 1) {
        str += " &lt; " + pathNames.get(i);
      } else {
        str += " - " + pathNames.get(i);
      }
      if (i == 0)
        str += " &gt;";
    }
    str += "</html>";
    return str;
  }

  public int getPrio() {
    return this.prio;
  }

  public JComponent getComponent() {
    return component;
  }

  public List<ShowStep> getStepList() {
    return stepList;
  }

}
