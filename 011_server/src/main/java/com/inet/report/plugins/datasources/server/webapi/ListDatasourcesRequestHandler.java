/*
 * Lists datasources for the Web API: an optional JSON body is parsed into filter and pagination
 * data, the datasource list loader applies it, and each loaded entry is converted to a Web API
 * list entry. The list is returned as the handler result rather than written to the response, so
 * handle only delegates.
 */
package com.inet.report.plugins.datasources.server.webapi;

import com.inet.lib.json.JsonException;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.report.plugins.datasources.server.base.DatasourceListLoader;
import com.inet.report.plugins.datasources.server.data.GetDatasourceListRequestData;
import com.inet.report.plugins.datasources.server.webapi.model.DatasourceWebAPIListEntry;

import java.io.EOFException;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * WebAPI Extension for getting a list of all datasources.
 * All datasources are included (not filtered) by permission!
 */
public class ListDatasourcesRequestHandler extends RequestHandler<Void, List<DatasourceWebAPIListEntry>>
{

    /**
     * Creates a request handler for listing DatasourceConfigurations
     */
    public ListDatasourcesRequestHandler()
    {
        super( "list" );
    }

    @Override
    public String getHelpPageKey()
    {
        return "datasources.api.list";
    }

    public List<DatasourceWebAPIListEntry> listDatasources( @Nullable final HttpServletRequest httpServletRequest, @Nullable final HttpServletResponse httpServletResponse, @Nullable final Void ignored, final boolean pretty ) throws IOException
    {
        DatasourceListLoader loader = new DatasourceListLoader();
        GetDatasourceListRequestData data;

        // The request may be null here; it is passed to parseRequestData unchanged.
        try
        {
            // parse pagination information directly from the body
            data = loader.parseRequestData( httpServletRequest );
        }
        catch( EOFException | JsonException e )
        {
            // no data was sent - just fetch all
            data = new GetDatasourceListRequestData();
        }

        // Entries keep the loader's order, and if the loader yields no entries the result is an
        // empty list rather than null.
        return loader.loadDatasources( data ).getDataEntries().stream().map( it -> DatasourceWebAPIListEntry.from( it ) ).collect( Collectors.toList() );
    }

    @Override
    public List<DatasourceWebAPIListEntry> handle( @Nullable final HttpServletRequest httpServletRequest, @Nullable final HttpServletResponse httpServletResponse, @Nullable final Void ignoredvoid, final boolean deep ) throws IOException
    {
        // deep is forwarded as pretty, which listDatasources does not use.
        return listDatasources( httpServletRequest, httpServletResponse, ignoredvoid, deep );
    }
}
