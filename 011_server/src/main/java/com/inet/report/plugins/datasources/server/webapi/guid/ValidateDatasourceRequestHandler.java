/*
 * Validates an existing datasource named by the GUID in the parent path: it builds
 * save-or-validate request data whose source ID is that GUID and whose datasource data is a fresh
 * empty DatasourceData, then returns the validator's result.
 */
package com.inet.report.plugins.datasources.server.webapi.guid;

import com.inet.id.GUID;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.report.plugins.datasources.server.base.DatasourceValidator;
import com.inet.report.plugins.datasources.server.data.SaveOrValidateDatasourceRequestData;
import com.inet.report.plugins.datasources.server.data.ValidateResponseData;
import com.inet.report.plugins.datasources.server.data.datasource.DatasourceData;

import java.io.IOException;

import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The third type parameter makes the parent path token, a GUID, arrive as the datasourceId
 * argument.
 */
public class ValidateDatasourceRequestHandler extends RequestHandler.WithParentPathToken<Void, ValidateResponseData, GUID>
{

    /**
     * Creates a request handler for validating the DatasourceConfiguration with the GUID of the parent path
     */
    public ValidateDatasourceRequestHandler()
    {
        super( "validate" );
    }

    public ValidateResponseData validateDatasource( final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse, @Nullable final Void ignored, @Nullable final GUID datasourceId, final boolean deep ) throws IOException
    {
        DatasourceValidator validator = new DatasourceValidator();
        SaveOrValidateDatasourceRequestData requestData = new SaveOrValidateDatasourceRequestData();
        // An empty DatasourceData is set so that the only input given to the validator is the
        // source datasource ID set next.
        requestData.setDatasourceData( new DatasourceData() );
        requestData.setSourceDatasourceId( datasourceId );
        // The outcome is returned as the handler result; request, response and deep are not used.
        return validator.validate( requestData );
    }

    @Override
    public String getHelpPageKey()
    {
        return "datasources.api.guid.validate";
    }

    @Override
    public ValidateResponseData handle( final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse, @Nullable final Void ignored, @Nullable final GUID guid, final boolean deep ) throws IOException
    {
        return validateDatasource( httpServletRequest, httpServletResponse, ignored, guid, deep );
    }

}
