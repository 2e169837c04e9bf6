package com.inet.report.plugins.datasources.server.utils;

import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.DriverProperty;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;
import com.inet.report.plugins.datasources.server.data.datasource.DatasourceValueHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Utilities for datasource handling
 */
public class DatasourceConfigUtils {

    /**
     * Creates a stable guid from the display name, driver-class name and url
     *
     * @param driverStyleSheet the driverstylesheet to create the id for
     * @return a GUID that stays consistently the same for the same driverstylesheet
     */
    public static GUID createGuid( DriverStyleSheet driverStyleSheet )
    {
        // Only these three values feed the id, so changing any of them gives the sheet a new GUID
        // and ids stored earlier no longer resolve. String.hashCode is fixed by the Java spec, so
        // the id stays the same across restarts and JVMs.
        String key = driverStyleSheet.getDisplayName() + driverStyleSheet.getDriverClassName() + driverStyleSheet.getUrl();
        // A null part is concatenated as the text "null", so sheets lacking a value still get a
        // stable id.
        int hash = key.hashCode();
        return GUID.generateFor( hash );
    }

    /**
     * Finds a stylesheet by its GUID as provided by {@link #createGuid(DriverStyleSheet)} using the {@link DriverStyleSheetFactory} for the current threadlocale.
     *
     * @param guid the guid of the stylesheet
     * @return the stylesheet; null if no stylesheet with the guid could be found
     */
    @javax.annotation.Nullable
    public static DriverStyleSheet findStyleSheet( GUID guid )
    {
        // The display name is part of the hash, so a guid matches here only if this locale's
        // factory produces the same display name as the factory that created it.
        DriverStyleSheetFactory factory = DriverStyleSheetFactory.getInstance( ClientLocale.getThreadLocale() );
        return findStyleSheet( guid, factory );

    }

    /**
     * Finds a stylesheet by its GUID as provided by {@link #createGuid(DriverStyleSheet)} using the given {@link DriverStyleSheetFactory}.
     *
     * @param guid the guid of the stylesheet
     * @param factory the {@link DriverStyleSheetFactory} to use
     * @return the stylesheet; null if no stylesheet with the guid could be found
     */
    @javax.annotation.Nullable
    public static DriverStyleSheet findStyleSheet( GUID guid, DriverStyleSheetFactory factory )
    {
        // Every candidate's guid is recomputed on each call, so lookup time grows with the number
        // of sheets.
        DriverStyleSheet[] styleSheets = factory.getDriverStyleSheets();
        for( DriverStyleSheet candidate : styleSheets )
        {
            // The first sheet whose guid matches wins; any later sheets with the same guid are
            // never returned.
            if( createGuid( candidate ).equals( guid ))
                return candidate;
        }
        // Also reached when the factory has no sheets at all.
        return null;
    }

    /**
     * Adapts the config from one style sheet to another.
     *
     * @return a datasource configuration to be used with the target sheet
     */
    public static DataSourceConfiguration adaptConfiguration( DataSourceConfiguration source, DriverStyleSheetFactory factory, DriverStyleSheet targetSheet)
    {
        // Find the sheet that matches the stored configuration; its property defaults decide which
        // values count as user-set.
        DriverStyleSheet sheet = factory.getDriverStylesheetByDataSourceConfiguration( source );
        if( sheet == null )
        {
            // With no matching sheet, the default sheet's defaults are used for that comparison.
            sheet = factory.getDefaultDriverStyleSheet();
        }
        // With no sheet, or when the target already matches, the same source instance is returned
        // unchanged.
        if( sheet != null && !targetSheet.equals( sheet ) )
        {
            DataSourceConfiguration tempSource = DataSourceConfigurationManager.createDataSourceConfiguration( source.getConfigurationName(), 0 );
            // Target defaults go in first; the loop below then adds only the values that differ
            // from the source sheet's defaults.
            tempSource.putStylesheetDefaultValues( targetSheet );
            for( int j = 0; j < sheet.getPropertyCount(); j++ )
            {
                // Add all driver properties defined in the style sheet used to store the values
                DriverProperty dp = sheet.getDriverProperty( j );
                String propertyValue = source.getProperty( dp.getName() );
                // A value equal to the source sheet's default is skipped, so the target's own
                // default stays in place.
                if( !propertyValue.equals( dp.getDefaultValue() ))
                {
                    tempSource.addProperty( dp.getName(), propertyValue );
                }
            }
            // For the default driver, keep all driver specific properties
            if( targetSheet.getDisplayName().equals( "DefaultDriver" ) )
            {
                // Copied into an ArrayList because the list from Arrays.asList has a fixed size,
                // and the removals below would throw UnsupportedOperationException on it.
                List<String> driverSpecificPropertyNames = new ArrayList<>( Arrays.asList( source.getDriverSpecificProperties() ) );
                // Remove the predefined driver properties from the list
                DatasourceConfigUtils.removeInternalKeys( driverSpecificPropertyNames );

                for( String key : driverSpecificPropertyNames )
                {
                    tempSource.addProperty( key, source.getProperty( key ) );
                }
            }
            return tempSource;
        }
        return source;
    }

    /**
     * Removes the names of all internally used datasource parameters from the given list.
     * That are all but the datasource driver specific parameters.
     *
     * @param driverSpecificPropertyNames a list of parameter names
     */
    public static void removeInternalKeys( List<String> driverSpecificPropertyNames )
    {
        // Remove the predefined driver properties from the list
        driverSpecificPropertyNames.removeAll( DatasourceValueHolder.DATASOURCE_INTERNAL_KEYS );
        // List.remove(Object) drops only the first occurrence, so a name listed twice keeps one
        // copy; removeAll above drops all copies. The list is changed in place and must be
        // mutable.
        driverSpecificPropertyNames.remove( "databaseClassName" );
        driverSpecificPropertyNames.remove( "driverClassName" );
        driverSpecificPropertyNames.remove( "password" );
        driverSpecificPropertyNames.remove( "savePassword" );
        driverSpecificPropertyNames.remove( "url" );
        driverSpecificPropertyNames.remove( "user" );
        driverSpecificPropertyNames.remove( "catalog" );
        driverSpecificPropertyNames.remove( "initSQL" );
        driverSpecificPropertyNames.remove( "validationQuery" );
        driverSpecificPropertyNames.remove( "datasource_catalog" );
        driverSpecificPropertyNames.remove( "datasource_schema" );
    }
}
