/*
 * Holds the ids of the data sources that a download should contain; DatasourceExporter reads them
 * through the getter.
 */
package com.inet.report.plugins.datasources.server.data;

import java.util.List;

/**
 * Which data sources a download contains.
 */
public class DownloadDatasourceRequestHandler
{
    /**
     * Null until it is set, and DatasourceExporter streams over it without a check.
     */
    private List<String> datasourceIDs;

    /**
     * @return the ids of the data sources
     */
    public List<String> getDatasourceIDs()
    {
        return datasourceIDs;
    }

    /**
     * @param datasourceIDs the ids of the data sources
     */
    public void setDatasourceIDs( List<String> datasourceIDs )
    {
        this.datasourceIDs = datasourceIDs;
    }
}
