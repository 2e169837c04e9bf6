/*
 * Serves a list request in two steps: parseRequestData turns the JSON body into filter, offset and
 * count, and loadDatasources collects the matching entries and cuts out the requested page.
 * Without a filter it takes every entry of the search data cache; with a filter it takes the hits
 * of the data source search.
 */
package com.inet.report.plugins.datasources.server.base;

import com.inet.lib.json.Json;
import com.inet.report.plugins.datasources.server.data.DatasourceListEntry;
import com.inet.report.plugins.datasources.server.data.GetDatasourceListRequestData;
import com.inet.report.plugins.datasources.server.data.GetDatasourceListResponseData;
import com.inet.report.plugins.datasources.server.search.DatasourceSearchDataCache;
import com.inet.report.plugins.datasources.server.search.DatasourceSearchEngine;

import jakarta.servlet.http.HttpServletRequest;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Loads the list of data sources, filtered by a search text and cut to a page.
 */
public class DatasourceListLoader
{
    /**
     * Reads the filter and the page from the JSON body of a request.
     *
     * @param request the request
     * @return the filter and page
     * @throws EOFException if the request has no body
     * @throws IOException if the body can not be read
     * @throws com.inet.lib.json.JsonException if the body is no valid JSON
     */
    public GetDatasourceListRequestData parseRequestData( @Nullable HttpServletRequest request ) throws IOException
    {
        // A missing request and a missing stream both end as an empty body, which is rejected like
        // a body of zero bytes.
        InputStream in = request == null ? null : request.getInputStream();
        byte[] body = in == null ? new byte[0] : in.readAllBytes();
        if( body.length == 0 )
        {
            throw new EOFException( "no request data" );
        }
        return new Json().fromJson( body, GetDatasourceListRequestData.class );
    }

    /**
     * Loads the data sources: with a filter the matches of the data source search, else all.
     *
     * @param data the filter and page
     * @return the entries of the page
     */
    public GetDatasourceListResponseData loadDatasources( @Nonnull GetDatasourceListRequestData data )
    {
        List<DatasourceListEntry> entries = new ArrayList<>();
        String filter = data.getFilter();
        // A filter made only of whitespace counts as no filter, so all data sources are listed.
        if( filter == null || filter.trim().isEmpty() )
        {
            new DatasourceSearchDataCache().forEach( entries::add );
        }
        else
        {
            new DatasourceSearchEngine().search( filter ).getEntries().forEach( entry -> entries.add( entry.getId() ) );
        }
        // The start is clamped to 0..size: with 30 entries, an offset of -5 gives 0 and an offset
        // of 50 gives 30, which makes the page empty.
        int from = Math.min( Math.max( data.getOffset(), 0 ), entries.size() );
        // A count of 0 or less means up to the end. With 30 entries, offset 20 and count 20 give
        // to = min(40, 30) = 30, a page of 10.
        int to = data.getCount() > 0 ? Math.min( from + data.getCount(), entries.size() ) : entries.size();
        // subList is a view on entries, which is not used anywhere else after this.
        return new GetDatasourceListResponseData( entries.subList( from, to ) );
    }
}
