/*
 * Carries one page of list entries back to the client; it stores the list it is given and returns
 * that same list.
 */
package com.inet.report.plugins.datasources.server.data;

import java.util.List;

/**
 * The page of data sources that a list request asked for.
 */
public class GetDatasourceListResponseData
{
    private final List<DatasourceListEntry> dataEntries;

    /**
     * Creates the response.
     *
     * @param dataEntries the entries of the page
     */
    public GetDatasourceListResponseData( List<DatasourceListEntry> dataEntries )
    {
        this.dataEntries = dataEntries;
    }

    /**
     * @return the entries of the page
     */
    public List<DatasourceListEntry> getDataEntries()
    {
        return dataEntries;
    }
}
