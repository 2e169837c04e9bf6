package com.inet.lib.search;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class StepSelectRow implements ShowStep {

  private JTable table;
  private int row;
  private int column;

  public StepSelectRow(JTable table, int column, int row) {
    this.table = table;
    this.column = column;
    this.row = row;
  }

  /**
   * Runs later on the event dispatch thread. It is skipped if the table is not showing when it
   * runs.
   */
  public void performShowStep() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if (!table.isShowing()) {
          return;
        }

        // row and column are model indexes; they are converted now, so a sort, filter or column
        // move made after the entries were built is followed. A filtered out row is not selected.
        int viewRow = table.convertRowIndexToView(row);
        if (viewRow < 0) {
          return;
        }
        table.setRowSelectionInterval(viewRow, viewRow);
        //scroll the cell into view
        table.scrollRectToVisible(table.getCellRect(viewRow, table.convertColumnIndexToView(column), true));
      }
    });
  }

  /**
   * Contributes no path name.
   */
  public String getPathName() {
    return null;
  }

}
