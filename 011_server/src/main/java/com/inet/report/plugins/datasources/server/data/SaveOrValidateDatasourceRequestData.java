/*
 * Pairs the id of a stored data source with the request's data source data. DatasourceValidator
 * writes the id into that data before loading the data source by it.
 */
package com.inet.report.plugins.datasources.server.data;

import com.inet.id.GUID;
import com.inet.report.plugins.datasources.server.data.datasource.DatasourceData;

/**
 * A data source to validate: the stored one with the source id, changed by the given data.
 */
public class SaveOrValidateDatasourceRequestData
{
    private DatasourceData datasourceData;

    /**
     * If this is null, the lookup fails with a client message instead of a null pointer error.
     */
    private GUID           sourceDatasourceId;

    /**
     * @return the changes to the source data source
     */
    public DatasourceData getDatasourceData()
    {
        return datasourceData;
    }

    /**
     * @param datasourceData the changes to the source data source
     */
    public void setDatasourceData( DatasourceData datasourceData )
    {
        this.datasourceData = datasourceData;
    }

    /**
     * @return the id of the stored data source
     */
    public GUID getSourceDatasourceId()
    {
        return sourceDatasourceId;
    }

    /**
     * @param sourceDatasourceId the id of the stored data source
     */
    public void setSourceDatasourceId( GUID sourceDatasourceId )
    {
        this.sourceDatasourceId = sourceDatasourceId;
    }
}
