/*
 * Stand-in for the extended table of the EchoPointNG component library, which no served package has.
 */
package echopointng;

import nextapp.echo2.app.Table;
import nextapp.echo2.app.table.TableModel;

/**
 * An Echo2 table.
 */
public class TableEx extends Table
{
    /**
     * Creates a table.
     *
     * @param model the model of the table
     */
    public TableEx( TableModel model )
    {
        super( model );
    }
}
