/*
 * Stand-in for the servlet of the web GUI host (plugin "remotegui"), which is not part of this tree.
 */
package com.inet.remote.gui;

import com.inet.file.FileCombiner;
import com.inet.http.PluginServlet;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Serves the page of the remote GUI at "/remotegui/" and each combined file registered for the application key
 * "remotegui" at "/remotegui/&lt;name&gt;", e.g. remotegui.lib.js, defaulttheme.css or the scripts of the modules.
 */
public class RemoteGuiServlet implements PluginServlet
{

    @Override
    public void init( ServletConfig config ) throws ServletException
    {
    }

    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        String pathInfo = request.getPathInfo();
        if( pathInfo == null )
        {
            // the relative links of the page need the trailing slash
            response.sendRedirect( request.getRequestURI() + "/" );
            return;
        }
        if( pathInfo.equals( "/" ) )
        {
            response.setContentType( "text/html; charset=utf-8" );
            response.getOutputStream().write( getPage().getBytes( StandardCharsets.UTF_8 ) );
            return;
        }
        FileCombiner.CombinedFile file = new FileCombiner( "remotegui" ).getCombinedFile( pathInfo.substring( 1 ) );
        if( file == null )
        {
            response.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        response.setContentType( file.getMimeType() );
        response.getOutputStream().write( file.getData( request.getLocale() ) );
    }

    /**
     * The page of the remote GUI: the theme, the library, a menu and a content area that the scripts of the modules fill.
     *
     * @return the HTML of the page
     */
    @Nonnull
    private static String getPage()
    {
        StringBuilder page = new StringBuilder();
        page.append( "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Remote GUI</title>\n" );
        page.append( "<link rel=\"stylesheet\" href=\"defaulttheme.css\">\n<script src=\"remotegui.lib.js\"></script>\n</head>\n" );
        page.append( "<body><header><script>document.write( msg( 'remotegui.title' ) );</script></header>\n" );
        page.append( "<nav id=\"menu\"><a href=\"settings\">Settings</a></nav>\n<main id=\"content\"></main>\n" );
        for( IModule module : ServerPluginManager.getInstance().get( IModule.class ) )
        {
            page.append( "<script src=\"" ).append( module.getScriptName() ).append( "\"></script>\n" );
        }
        page.append( "</body></html>\n" );
        return page.toString();
    }

    @Override
    public void destroy()
    {
    }

    @Override
    public String getPathSpec()
    {
        return "/remotegui";
    }
}
