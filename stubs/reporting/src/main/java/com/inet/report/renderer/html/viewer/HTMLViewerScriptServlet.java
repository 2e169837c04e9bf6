/*
 * Stand-in for the part of the reporting host (plugin "reporting"), which is not part of this tree, that hands the
 * scripts of the HTML viewer to the browser.
 */
package com.inet.report.renderer.html.viewer;

import com.inet.file.FileCombiner;
import com.inet.http.PluginServlet;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Serves "/htmlviewer/htmlviewer.extensions.js": the registered {@link HTMLViewerScriptResource}s in one script.
 */
public class HTMLViewerScriptServlet implements PluginServlet
{

    @Override
    public void init( ServletConfig config ) throws ServletException
    {
    }

    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        if( !( "/" + HTMLViewerScriptResource.SCRIPT_NAME ).equals( request.getPathInfo() ) )
        {
            response.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        FileCombiner combiner = new FileCombiner( HTMLViewerScriptResource.SCRIPT_NAME, ServerPluginManager.getInstance().get( HTMLViewerScriptResource.class ) );
        FileCombiner.CombinedFile file = combiner.getCombinedFile( HTMLViewerScriptResource.SCRIPT_NAME );
        response.setContentType( "application/x-javascript; charset=utf-8" );
        if( file != null )
        {
            response.getOutputStream().write( file.getData( request.getLocale() ) );
        }
    }

    @Override
    public void destroy()
    {
    }

    @Override
    public String getPathSpec()
    {
        return "/htmlviewer";
    }
}
