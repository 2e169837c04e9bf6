/*
 * Imports datasources from an XML request body: the importer reads the request itself, and the
 * datasources it created are written back as JSON, with handle simply delegating to
 * importDatasources.
 */
package com.inet.report.plugins.datasources.server.webapi;

import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.report.plugins.datasources.server.base.DatasourceImporter;
import com.inet.report.plugins.datasources.server.data.DatasourcesAsListResponseData;

import java.io.IOException;

import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * WebAPI Extension for importing new datasources.
 */
public class ImportDatasourcesRequestHandler extends RequestHandler<Void, Void>
{

    /**
     * Creates a request handler for importing multiple DatasourceConfigurations. The request must contain a xml file as body.
     */
    public ImportDatasourcesRequestHandler()
    {
        super( "import" );
    }

    @Override
    public String getHelpPageKey()
    {
        return "datasources.api.import";
    }

    public Void importDatasources( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, @javax.annotation.Nullable Void ignored, boolean pretty ) throws IOException
    {
        DatasourceImporter importer = new DatasourceImporter();
        // The whole request is passed on, so reading and parsing the XML body is left to the
        // importer.
        DatasourcesAsListResponseData create = importer.importDatasources( httpServletRequest );
        // Return all the imported datasources on import
        ResponseWriter.json( httpServletResponse, create.getDatasources(), pretty );
        return null;
    }


    @Override
    public Void handle( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, @javax.annotation.Nullable Void datasourceID, boolean deep ) throws IOException
    {
        return importDatasources( httpServletRequest, httpServletResponse, datasourceID, deep );
    }

}
