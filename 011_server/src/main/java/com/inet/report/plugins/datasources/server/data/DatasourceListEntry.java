/*
 * Holds the values of one data source as the list and the search show it. fromDatasource fills
 * every field once, from the configuration, the driver style sheets and a given permission text,
 * and the getters only read them back. The readonly flag uses the same scope rule as the plugin.
 */
package com.inet.report.plugins.datasources.server.data;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;
import com.inet.report.plugins.datasources.DatasourcesServerPlugin;
import com.inet.report.plugins.datasources.server.utils.DatasourceConfigUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A data source as the list and the search show it.
 */
public class DatasourceListEntry
{
    private String             title;

    private String             type;

    private String             alias;

    private String             permissions;

    private String             uuid;

    private boolean            readonly;

    /**
     * Name and value pairs of the driver properties, built only by fromDatasource.
     */
    private List<LocalizedKey> additionalInformation;

    /**
     * Creates the entry of a data source.
     *
     * @param type the scope the data source was loaded from
     * @param datasource the data source
     * @param factory the driver style sheets for the driver name
     * @param permissionLabel the text that tells who may use it
     * @return the entry
     */
    public static DatasourceListEntry fromDatasource( int type, @Nonnull DataSourceConfiguration datasource, @Nonnull DriverStyleSheetFactory factory, String permissionLabel )
    {
        DatasourceListEntry entry = new DatasourceListEntry();
        // Title and alias both take the configuration name.
        entry.title = entry.alias = datasource.getConfigurationName();
        entry.type = getDriverDisplayName( datasource, factory );
        entry.permissions = permissionLabel;
        entry.uuid = datasource.getUID().toString();
        // The entry is marked read only by the same scope rule that the plugin applies.
        entry.readonly = DatasourcesServerPlugin.isRestricted( datasource );
        // the non-empty driver specific properties: key = property name, display name = value
        List<String> properties = new ArrayList<>( Arrays.asList( datasource.getDriverSpecificProperties() ) );
        // The array is copied into an ArrayList first because Arrays.asList has a fixed size, and
        // the internal keys have to be removed from the list before the properties are shown.
        DatasourceConfigUtils.removeInternalKeys( properties );
        entry.additionalInformation = new ArrayList<>();
        for( String property : properties )
        {
            String value = datasource.getProperty( property );
            // Missing values and values of only whitespace are skipped, so a property set to "  "
            // does not appear.
            if( value != null && value.trim().length() != 0 )
            {
                entry.additionalInformation.add( new LocalizedKey( property, value ) );
            }
        }
        return entry;
    }

    /**
     * Returns the name of the driver of a data source.
     *
     * @param datasource the data source
     * @param factory the driver style sheets
     * @return the display name of its style sheet, else its driver class
     */
    public static String getDriverDisplayName( @Nonnull DataSourceConfiguration datasource, @Nonnull DriverStyleSheetFactory factory )
    {
        DriverStyleSheet sheet = factory.getDriverStylesheetByDataSourceConfiguration( datasource );
        // Without a matching style sheet the driver class property is shown; if that is unset too,
        // the type is null.
        return sheet != null ? sheet.getDisplayName() : datasource.getProperty( "driverClassName" );
    }

    /**
     * @return the name of the data source
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * @return the name of the driver
     */
    public String getType()
    {
        return type;
    }

    /**
     * @return the name under which reports use the data source
     */
    public String getAlias()
    {
        return alias;
    }

    /**
     * @return the text that tells who may use it
     */
    public String getPermissions()
    {
        return permissions;
    }

    /**
     * @return the id of the data source
     */
    public String getUuid()
    {
        return uuid;
    }

    /**
     * @return true if the data source can not be changed
     */
    public boolean isReadonly()
    {
        return readonly;
    }

    /**
     * @return the non-empty driver specific properties: key = name, display name = value
     */
    public List<LocalizedKey> getAdditionalInformation()
    {
        return additionalInformation;
    }
}
