/*
 * Names a data source by id for a request, and asTempDatasourceConfiguration resolves that id
 * through the configuration manager.
 */
package com.inet.report.plugins.datasources.server.data.datasource;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.plugins.datasources.DatasourcesServerPlugin;

/**
 * A data source as a request names it.
 */
public class DatasourceData
{
    private GUID datasourceId;

    /**
     * @param datasourceId the id of the stored data source
     */
    public void setDatasourceId( GUID datasourceId )
    {
        this.datasourceId = datasourceId;
    }

    /**
     * Loads the stored data source as a copy: changes to it are not stored.
     *
     * @return the copy with the same name, id, scope, properties and groups
     * @throws ClientMessageException if there is no data source with the id
     */
    public DataSourceConfiguration asTempDatasourceConfiguration()
    {
        // A null id and an id with no stored data source both lead to the same client message.
        DataSourceConfiguration source = datasourceId == null ? null : DataSourceConfigurationManager.getDataSource( datasourceId.toString() );
        if( source == null )
        {
            throw new ClientMessageException( DatasourcesServerPlugin.MSG.getMsg( "datasources.missing" ) );
        }
        return source;
    }
}
