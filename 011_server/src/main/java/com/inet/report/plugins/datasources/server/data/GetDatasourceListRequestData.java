/*
 * Request data that is filled only from JSON, so it has getters but no setters. loadDatasources
 * clamps offset to the list size and reads a count of 0 or less as no limit.
 */
package com.inet.report.plugins.datasources.server.data;

import com.inet.annotations.JsonData;

/**
 * The filter and the page of a data source list request, sent as JSON body, e.g. {"filter":"sales","offset":0,"count":20}.
 */
@JsonData
public class GetDatasourceListRequestData
{
    /**
     * The search text; empty for all data sources
     */
    private String filter;

    /**
     * The index of the first entry of the page
     */
    private int    offset;

    /**
     * The count of entries of the page; 0 for all
     */
    private int    count;

    /**
     * @return the search text; null or empty for all data sources
     */
    public String getFilter()
    {
        return filter;
    }

    /**
     * @return the index of the first entry of the page
     */
    public int getOffset()
    {
        return offset;
    }

    /**
     * @return the count of entries of the page; 0 for all
     */
    public int getCount()
    {
        return count;
    }
}
