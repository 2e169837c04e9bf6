/*
 * Exports datasources as an XML download: the request body is parsed into a list filter, the
 * matching datasources are loaded and their UUIDs collected, and those IDs are handed to the
 * exporter, whose in-memory output is streamed back as the response under the exporter's file
 * name. A missing body or one that is not valid JSON falls back to a default filter.
 */
package com.inet.report.plugins.datasources.server.webapi;

import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.JsonException;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.report.plugins.datasources.server.base.DatasourceExporter;
import com.inet.report.plugins.datasources.server.base.DatasourceListLoader;
import com.inet.report.plugins.datasources.server.data.DownloadDatasourceRequestHandler;
import com.inet.report.plugins.datasources.server.data.GetDatasourceListRequestData;
import com.inet.shared.servlet.ServletUtils;

import java.io.EOFException;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * WebAPI request handler for exporting datasources as xml.
 */
public class ExportDatasourcesRequestHandler extends RequestHandler<Void, Void>
{

    /**
     * Creates a request handler for exporting multiple DatasourceConfigurations.
     * The response will be an xml file whose contents is the DatasourceConfigurations data.
     */
    public ExportDatasourcesRequestHandler()
    {
        super( "export" );
    }

    @Override
    public String getHelpPageKey()
    {
        return "datasources.api.export";
    }

    /**
     * Writes the XML directly to the response and returns null; neither the pretty flag nor the
     * Void argument is used here.
     */
    public Void exportDatasources( final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse, @Nullable final Void ignored, final boolean pretty ) throws IOException
    {
        DatasourceExporter exporter = new DatasourceExporter();
        DatasourceListLoader datasourceListLoader = new DatasourceListLoader();
        GetDatasourceListRequestData filter;
        // Only EOFException and JsonException trigger the fallback; any other IOException from
        // parsing propagates to the caller.
        try
        {
            // Parse pagination information directly from the body
            filter = datasourceListLoader.parseRequestData( httpServletRequest );
        }
        catch( EOFException | JsonException e )
        {
            // No body was sent - just fetch all
            filter = new GetDatasourceListRequestData();
        }
        // get IDs from current datasource list pagination settings and filter
        List<String> ids = datasourceListLoader.loadDatasources( filter ).getDataEntries().stream().map( it -> it.getUuid() ).collect( Collectors.toList() );
        // Here the download handler is only used to pass the collected ID list to the exporter.
        DownloadDatasourceRequestHandler downloadDatasourceRequest = new DownloadDatasourceRequestHandler();
        downloadDatasourceRequest.setDatasourceIDs( ids );
        FastByteArrayOutputStream exportedDatasources = exporter.export( downloadDatasourceRequest );
        // The exported bytes are wrapped in an input stream, the form in which sendStaticContent
        // takes its content.
        FastByteArrayInputStream inputStream = new FastByteArrayInputStream( exportedDatasources.toByteArray() );
        // The header has to be set before sendStaticContent writes the body, since headers cannot
        // change once the response is committed.
        ServletUtils.setContentDisposition( httpServletResponse, exporter.getFileName(), false );
        ServletUtils.sendStaticContent( "text/xml; charset=utf-8", 0, 0, inputStream, httpServletRequest, httpServletResponse, httpServletResponse.getOutputStream() );
        return null;
    }

    @Override
    public Boolean coreServletHasToHandleRequest( final HttpServletRequest httpServletRequest, List<String> list )
    {
        // Returns true for every request and path list.
        return true;
    }

    @Override
    public Void handle( final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse, @javax.annotation.Nullable final Void datasourceID, final boolean deep ) throws IOException
    {
        // The framework's deep flag is forwarded as the pretty parameter.
        return exportDatasources( httpServletRequest, httpServletResponse, datasourceID, deep );
    }

}
