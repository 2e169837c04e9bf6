/*
 * Maps a request below "/api" onto a handler tree. The first path element picks a WebAPIExtension
 * by name and that extension's permission is checked. The remaining elements then walk from the
 * extension's handlers down through child handlers. Each element's value is kept as a String or,
 * for a GUID handler, parsed into a GUID. The last handler reached is called with its own value or
 * its parent's, and a non-null result is written as JSON through ResponseWriter. An unknown
 * element, a bad GUID or an empty path gets a file-not-exist answer instead.
 */
package com.inet.plugin.webapi;

import com.inet.http.PluginServlet;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.plugin.webapi.api.handler.RequestHandlerWithGUIDPathToken;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Serves the registered {@link WebAPIExtension}s under "/api/&lt;extension name&gt;/...". The path elements after the
 * name select the request handler; its result is written as JSON. The parameter "pretty" asks for indented JSON.
 */
public class WebAPIServlet implements PluginServlet
{
    @Override
    public @Nonnull String getPathSpec()
    {
        return "/api";
    }

    @Override
    public void init( ServletConfig config ) throws ServletException
    {
        // nothing to prepare
    }

    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        // Empty elements are dropped, so "/report//x/" yields "report" and "x".
        List<String> path = new ArrayList<>();
        String pathInfo = request.getPathInfo();
        if( pathInfo != null )
        {
            for( String element : pathInfo.split( "/" ) )
            {
                if( !element.isEmpty() )
                {
                    path.add( element );
                }
            }
        }
        WebAPIExtension extension = path.isEmpty() ? null : ServerPluginManager.getInstance().getOptionalInstanceByName( WebAPIExtension.class, path.get( 0 ) );
        if( extension == null )
        {
            ServletUtils.sendFileNotExist( request, response );
            return;
        }
        // A view of the list without the name; for "/report/x" it holds "x", and for "/report" it
        // is empty, which ends at the handler null check below.
        List<String> rest = path.subList( 1, path.size() );
        Permission permission = extension.getRequiredPermission( request, rest );
        // Only a non-null permission is checked; a null one lets every caller through.
        if( permission != null && !SystemPermissionChecker.checkAccess( permission ) )
        {
            throw new AccessDeniedException( permission );
        }

        // walk down the handlers; a GUID handler gets the GUID of its own element, the others that of their parent
        RequestHandler<?, ?> handler = null;
        Object value = null;
        Object parentValue = null;
        for( int i = 0; i < rest.size(); i++ )
        {
            // Only TRUE stops the walk, while null and FALSE go on to the next element; on TRUE
            // the current handler answers and the remaining elements are not matched against its
            // children.
            if( handler != null && Boolean.TRUE.equals( handler.coreServletHasToHandleRequest( request, rest.subList( i, rest.size() ) ) ) )
            {
                break;
            }
            String element = rest.get( i );
            RequestHandler<?, ?> next = handler == null ? extension.getRequestHandler( element ) : handler.getRequestHandler( element );
            if( next == null )
            {
                ServletUtils.sendFileNotExist( request, response );
                return;
            }
            // Example for "/ds/<guid>/tables" with a GUID handler for the second element: at
            // "tables" parentValue becomes that GUID and value the string "tables".
            parentValue = value;
            try
            {
                value = next instanceof RequestHandlerWithGUIDPathToken ? GUID.valueOf( element ) : element;
            }
            catch( IllegalArgumentException e )
            {
                // not a GUID
                ServletUtils.sendFileNotExist( request, response );
                return;
            }
            handler = next;
        }
        if( handler == null )
        {
            ServletUtils.sendFileNotExist( request, response );
            return;
        }
        String prettyParam = request.getParameter( "pretty" );
        // A bare "pretty" or any value other than "false" turns indentation on; "pretty=false" or
        // no parameter leaves it off.
        boolean pretty = prettyParam != null && !"false".equals( prettyParam );
        // The input argument is always null on this path.
        Object result = handler.handleRequest( request, response, null, handler instanceof RequestHandlerWithGUIDPathToken ? value : parentValue, pretty );
        // A null result means the handler has written the response itself.
        if( result != null )
        {
            ResponseWriter.json( response, result, pretty );
        }
    }

    @Override
    public void destroy()
    {
        // nothing to release
    }
}
