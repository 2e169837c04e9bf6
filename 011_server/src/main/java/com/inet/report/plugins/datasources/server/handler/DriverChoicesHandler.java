/*
 * Builds the driver list for the data source dialog. Each driver style sheet that the factory
 * returns for the given locale becomes one key/name pair: the key is the string form of the GUID
 * derived from the sheet, and the name is the sheet's display name. The pairs are sorted and
 * wrapped in a value holder.
 */
package com.inet.report.plugins.datasources.server.handler;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;
import com.inet.report.plugins.datasources.server.data.datasource.DatasourceValueHolder;
import com.inet.report.plugins.datasources.server.utils.DatasourceConfigUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The drivers to choose from in the data source dialog.
 */
public class DriverChoicesHandler
{
    /**
     * Returns the drivers.
     *
     * @param locale the locale of the names
     * @return the drivers sorted by name: key = GUID of the style sheet, display name = name of the driver
     */
    public DatasourceValueHolder getDriverChoices( Locale locale )
    {
        List<LocalizedKey> drivers = new ArrayList<>();
        // The factory is asked per locale, so the display names that are sorted below are the ones
        // for that locale.
        for( DriverStyleSheet sheet : DriverStyleSheetFactory.getInstance( locale ).getDriverStyleSheets() )
        {
            drivers.add( new LocalizedKey( DatasourceConfigUtils.createGuid( sheet ).toString(), sheet.getDisplayName() ) );
        }
        // Case is ignored, so "mariadb", "DefaultDriver", "PostgreSQL" come out as DefaultDriver,
        // mariadb, PostgreSQL; List.sort is stable, so names that differ only in case keep the
        // factory's order.
        drivers.sort( Comparator.comparing( LocalizedKey::getDisplayName, String.CASE_INSENSITIVE_ORDER ) );
        return new DatasourceValueHolder( drivers );
    }
}
