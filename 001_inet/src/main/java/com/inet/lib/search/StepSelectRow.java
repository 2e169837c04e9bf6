package com.inet.lib.search;

import com.inet.lib.swing.JSortedTable;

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

        if (table instanceof JSortedTable) {
          // For a JSortedTable, row is passed through getModelRow before selection, and the field
          // keeps the result.
          row = ((JSortedTable) table).getModelRow(row);
        }
        table.setRowSelectionInterval(row, row);
        //scroll the cell into view
        table.scrollRectToVisible(table.getCellRect(row, column, true));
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
