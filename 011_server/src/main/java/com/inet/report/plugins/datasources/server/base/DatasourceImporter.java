/*
 * Reads the data source XML from a request body and stores each entry as a new data source, built
 * from the read entry's name, scope, driver properties and user groups. Every new source is saved
 * and turned into a Web API entry, and the list of those entries is the response.
 */
package com.inet.report.plugins.datasources.server.base;

import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.plugins.datasources.server.data.DatasourcesAsListResponseData;
import com.inet.report.plugins.datasources.server.webapi.model.DatasourceWebAPIEntry;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds the data sources of an XML file as written by {@link DatasourceExporter}.
 */
public class DatasourceImporter
{
    /**
     * Stores the data sources of the XML body of a request as new data sources, with new ids.
     *
     * @param request the request
     * @return the new data sources
     * @throws IOException if the body can not be read or is no data source XML
     */
    public DatasourcesAsListResponseData importDatasources( HttpServletRequest request ) throws IOException
    {
        List<DatasourceWebAPIEntry> imported = new ArrayList<>();
        // The sources read from the body are never saved themselves; each one only serves as the
        // template for a new configuration.
        for( DataSourceConfiguration source : DataSourceConfigurationManager.readDataSourceConfigurations( request.getInputStream() ) )
        {
            // The new configuration is created from name and scope only, so the id in the file is
            // not taken over, and importing the same file twice adds the sources twice.
            DataSourceConfiguration datasource = DataSourceConfigurationManager.createDataSourceConfiguration( source.getConfigurationName(), source.getScope() );
            // Only the driver specific properties are copied, one by one, from the read source to
            // the new one.
            for( String name : source.getDriverSpecificProperties() )
            {
                datasource.addProperty( name, source.getProperty( name ) );
            }
            // The groups are added to the new configuration's own group set.
            datasource.getAllowedUserGroups().addAll( source.getAllowedUserGroups() );
            // The source is saved before its entry is built, so the response describes what was
            // stored.
            DataSourceConfigurationManager.saveDataSourceConfiguration( datasource );
            imported.add( DatasourceWebAPIEntry.fromDatasource( datasource ) );
        }
        return new DatasourcesAsListResponseData( imported );
    }
}
