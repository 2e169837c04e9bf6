/*
 * Stand-in for the servlet base of the applications of the web GUI host (plugin "remotegui"), which is not part of
 * this tree.
 */
package com.inet.remote.gui.angular;

import com.inet.http.PluginServlet;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A servlet that serves the page of an application at its path; the page is made from a template by
 * {@link AngularContentService#serveTemplate}.
 */
public abstract class AngularApplicationServlet implements PluginServlet
{
    @Nonnull
    private final String path;

    /**
     * Creates the servlet.
     *
     * @param path the path of the application, e.g. "/pdfviewer"
     */
    public AngularApplicationServlet( @Nonnull String path )
    {
        this.path = path;
    }

    /**
     * Returns the path of the application.
     *
     * @return the path, e.g. "/pdfviewer"
     */
    @Nonnull
    public String getPath()
    {
        return path;
    }

    @Override
    @Nonnull
    public String getPathSpec()
    {
        return path;
    }

    @Override
    public void init( ServletConfig config ) throws ServletException
    {
    }

    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        if( !"GET".equals( request.getMethod() ) )
        {
            response.sendError( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
            return;
        }
        handleGet( request, response, request.getPathInfo(), new HashMap<>() );
    }

    /**
     * Answers a GET request with the page of the application.
     *
     * @param request the request
     * @param response the response
     * @param path the path below the path of the application or null
     * @param replacements the values of the placeholders of the template, may be null
     * @throws IOException if the answer fails
     */
    public abstract void handleGet( HttpServletRequest request, HttpServletResponse response, @Nullable String path, @Nullable HashMap<String, String> replacements )
        throws IOException;

    @Override
    public void destroy()
    {
    }
}
