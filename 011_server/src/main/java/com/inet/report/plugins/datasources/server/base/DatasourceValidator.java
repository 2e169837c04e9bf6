/*
 * Checks a data source by opening one JDBC connection to it and closing it again, and reports the
 * outcome as data instead of throwing.
 */
package com.inet.report.plugins.datasources.server.base;

import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.plugins.datasources.server.data.SaveOrValidateDatasourceRequestData;
import com.inet.report.plugins.datasources.server.data.ValidateResponseData;
import com.inet.report.plugins.datasources.server.data.datasource.DatasourceData;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Tests whether the connection of a data source can be opened.
 */
public class DatasourceValidator
{
    /**
     * Opens and closes a connection of the data source of a request.
     *
     * @param request the stored data source and the changes to it
     * @return success, or the message of the driver
     * @throws com.inet.http.ClientMessageException if there is no data source with the source id
     */
    public ValidateResponseData validate( SaveOrValidateDatasourceRequestData request )
    {
        DatasourceData data = request.getDatasourceData();
        // The source id must be set before the lookup in asTempDatasourceConfiguration, which
        // finds the stored source by that id; if there is none, its ClientMessageException passes
        // through to the caller.
        data.setDatasourceId( request.getSourceDatasourceId() );
        DataSourceConfiguration datasource = data.asTempDatasourceConfiguration();
        // try-with-resources closes the connection at once, so only opening is tested and no
        // statement is run.
        try( Connection connection = datasource.getConnection() )
        {
            return new ValidateResponseData( true, null );
        }
        catch( SQLException e )
        {
            // Only an SQLException becomes a failed result with the driver's message; any other
            // exception passes through.
            return new ValidateResponseData( false, e.getMessage() );
        }
    }
}
