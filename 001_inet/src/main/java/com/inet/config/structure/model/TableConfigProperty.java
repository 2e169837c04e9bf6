/*
 * A table property: the rows are the property value, each column is described by its own property
 * and a width in percent, and table actions such as adding a row come with it. The arrays are
 * stored as given, not copied.
 */
package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A property whose value is a table: rows of strings with a property per column.
 */
@JsonData
public class TableConfigProperty extends ConfigProperty
{

    private ConfigProperty[] columns;

    private int[]            columnSizes;

    private ConfigAction[]   actions;

    /**
     * Create a new instance
     *
     * @param sortid the sort id
     * @param key the key
     * @param type the type
     * @param name the display name
     * @param tooltip the tooltip
     * @param values the rows, the value of the property
     * @param columns the property of each column
     * @param columnSizes the widths of the columns in percent
     * @param actions the actions on the table, for example adding a row
     * @param placeholder the placeholder
     */
    public TableConfigProperty( int sortid, @Nonnull String key, @Nonnull String type, String name, @Nullable String tooltip, List<String[]> values,
                                ConfigProperty[] columns, int[] columnSizes, ConfigAction[] actions, @Nullable String placeholder )
    {
        // The rows list is passed as the value, so ConfigProperty holds the table content where
        // other properties hold a single value.
        super( sortid, key, type, name, values, tooltip, placeholder );
        this.columns = columns;
        this.columnSizes = columnSizes;
        this.actions = actions;
    }

    /**
     * The properties of the columns
     *
     * @return the columns
     */
    public ConfigProperty[] getColumns()
    {
        // Returns the stored array itself; changing its entries changes this property.
        return columns;
    }
}
