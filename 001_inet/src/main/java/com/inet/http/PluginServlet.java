package com.inet.http;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A servlet of a plugin. It is registered as extension and the {@link PluginDispatcherServlet} forwards each request
 * to the servlet with the longest matching {@link #getPathSpec() path spec}. The path spec is the servlet path of the
 * request, the rest of the URL is the path info.
 */
public interface PluginServlet
{
    /**
     * The path under which this servlet is reachable, for example "/websocket".
     *
     * @return the path spec starting with a slash
     */
    @Nonnull
    String getPathSpec();

    /**
     * Called once before the first request.
     *
     * @param config the servlet configuration of the dispatcher
     * @throws ServletException if the servlet can not be initialized
     */
    void init( ServletConfig config ) throws ServletException;

    /**
     * Handle a request.
     *
     * @param request the request, its servlet path is the path spec
     * @param response the response
     * @throws ServletException on servlet errors
     * @throws IOException on I/O errors
     */
    void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException;

    /**
     * Called once if the web server stops.
     */
    void destroy();
}
