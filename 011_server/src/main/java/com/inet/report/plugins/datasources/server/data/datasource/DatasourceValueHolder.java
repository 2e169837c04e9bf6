/*
 * Holds the choices of a dialog value as name and label pairs, next to the list of dialog keys
 * that belong to the data source itself and not to its driver.
 */
package com.inet.report.plugins.datasources.server.data.datasource;

import com.inet.config.structure.model.LocalizedKey;

import java.util.Arrays;
import java.util.List;

/**
 * A value of the data source dialog with the values to choose from.
 */
public class DatasourceValueHolder
{
    /**
     * The keys of the dialog for the data source itself, its name and its driver, that are no driver properties.
     */
    public static final List<String> DATASOURCE_INTERNAL_KEYS = Arrays.asList( "datasource_name", "datasource_driver" );

    /**
     * Stored as given and returned unchanged by the getter.
     */
    private final List<LocalizedKey> valueChoice;

    /**
     * Creates the holder.
     *
     * @param valueChoice the values to choose from
     */
    public DatasourceValueHolder( List<LocalizedKey> valueChoice )
    {
        this.valueChoice = valueChoice;
    }

    /**
     * @return the values to choose from: key = value, display name = its label
     */
    public List<LocalizedKey> getValueChoice()
    {
        return valueChoice;
    }
}
