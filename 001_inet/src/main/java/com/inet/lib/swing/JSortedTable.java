/*
 * A JTable that creates its own row sorter, so clicking a header sorts the view. getModelRow maps
 * a row of the sorted view back to the model.
 */
package com.inet.lib.swing;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * A table that the user can sort by clicking a column header.
 */
public class JSortedTable extends JTable {

    /**
     * Create a sortable table for the model.
     *
     * @param model the data
     */
    public JSortedTable( TableModel model ) {
        super( model );
        setAutoCreateRowSorter( true );
    }

    /**
     * Get the row of the model that is shown in the given row of the view.
     *
     * @param viewRow the row in the sorted view
     * @return the row in the model
     */
    public int getModelRow( int viewRow ) {
        // Once the table is sorted, view rows and model rows differ, so a selected view row must
        // be converted before it is used to read model data.
        return convertRowIndexToModel( viewRow );
    }
}
