/*
 * Serves a single datasource addressed by a GUID path token: getDatasource puts the GUID into a
 * DatasourceData, turns it into a temporary configuration and converts that into a Web API entry.
 * A validate sub-handler is registered beneath it.
 */
package com.inet.report.plugins.datasources.server.webapi.guid;

import com.inet.id.GUID;
import com.inet.plugin.webapi.api.handler.RequestHandlerWithGUIDPathToken;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.plugins.datasources.server.data.datasource.DatasourceData;
import com.inet.report.plugins.datasources.server.webapi.model.DatasourceWebAPIEntry;

import java.io.IOException;

import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The input type is Void, so only the GUID from the path identifies the datasource.
 */
public class DatasourceGuidRequestHandler extends RequestHandlerWithGUIDPathToken<Void, DatasourceWebAPIEntry>
{

    /**
     * Creates a request handler for retrieving a DatasourceConfiguration by its GUID
     */
    public DatasourceGuidRequestHandler()
    {
        super( "datasource" );
        // Registered here so that validation is reached below this handler's GUID path, where the
        // child reads the GUID from its parent path token.
        registerRequestHandler( new ValidateDatasourceRequestHandler() );
    }

    public DatasourceWebAPIEntry getDatasource( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, @javax.annotation.Nullable Void ignored, @javax.annotation.Nullable GUID datasourceID, boolean deep ) throws IOException
    {
        DatasourceData datasourceData = new DatasourceData();
        datasourceData.setDatasourceId( datasourceID );
        // A temporary configuration is built from the ID and converted; request, response and deep
        // are not used.
        DataSourceConfiguration dataSourceConfiguration = datasourceData.asTempDatasourceConfiguration();
        return DatasourceWebAPIEntry.fromDatasource( dataSourceConfiguration );
    }

    @Override
    public String getHelpPageKey()
    {
        return "datasources.api.guid";
    }

    @Override
    public DatasourceWebAPIEntry handle( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, @javax.annotation.Nullable Void ignored, @javax.annotation.Nullable GUID o, boolean deep ) throws IOException
    {
        return getDatasource( httpServletRequest, httpServletResponse, ignored, o, deep );
    }

}
