/*
 * Carries the entries of newly created data sources back to the client; it stores the list it is
 * given and returns that same list.
 */
package com.inet.report.plugins.datasources.server.data;

import com.inet.report.plugins.datasources.server.webapi.model.DatasourceWebAPIEntry;

import java.util.List;

/**
 * Data sources that a request created, e.g. by an import.
 */
public class DatasourcesAsListResponseData
{
    private final List<DatasourceWebAPIEntry> datasources;

    /**
     * Creates the response.
     *
     * @param datasources the data sources
     */
    public DatasourcesAsListResponseData( List<DatasourceWebAPIEntry> datasources )
    {
        this.datasources = datasources;
    }

    /**
     * @return the data sources
     */
    public List<DatasourceWebAPIEntry> getDatasources()
    {
        return datasources;
    }
}
