/*
 * Lets tests call the servlets of plugins without a web server. loadPlugins starts the plugin
 * manager and the PluginDispatcherServlet, and must run first. request and response build dynamic
 * proxies of the servlet interfaces that answer only a few methods. get joins them to forward a
 * path through the dispatcher and return the body as UTF-8 text.
 */
package com.inet.viewer.pdf;

import com.inet.http.PluginDispatcherServlet;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoManager;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * GET requests to the servlets that the plugins register, as the web server of the plugin host dispatches them.
 */
class ViewerRequests
{
    /**
     * Loads plugins by the plugin manager from the class path and starts the dispatcher of their servlets. The data and
     * preferences stay in the folders of the build (target/): the search indexes and event logs are written in the
     * background after the test, while the temporary folder would be deleted.
     *
     * @param dir the plugin folder
     * @param plugins the classes of the plugins
     * @throws Exception if the start fails
     */
    static void loadPlugins( Path dir, String... plugins ) throws Exception
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.setPluginDir( dir.toString() );
        for( String plugin : plugins )
        {
            spm.addExtractedPlugin( plugin );
        }
        spm.init();
        // the server is ready when its vetoes, e.g. the building of the search indexes, have ended
        while( VetoManager.getInstance().isCurrentlyVetoed() )
        {
            Thread.sleep( 10 );
        }
        // The proxy answers null to every ServletConfig method, so the dispatcher sees no name,
        // context or init parameters. The servlet object is not kept, because get later calls the
        // static PluginDispatcherServlet.forward, so this call matters only for what init sets up.
        new PluginDispatcherServlet().init( (ServletConfig)Proxy.newProxyInstance( ServletConfig.class.getClassLoader(), new Class<?>[] { ServletConfig.class }, ( p, m, a ) -> null ) );
    }
    /**
     * Creates a GET request.
     *
     * @param path the path with its query
     * @param servletPath the path of the servlet
     * @return the request
     */
    static HttpServletRequest request( String path, String servletPath )
    {
        // Example: "/pdfviewer?report=sales.rpt" with servlet path "" gives query 10, the
        // parameter report=sales.rpt and path info "/pdfviewer". A '?' at index 0 counts as no
        // query.
        int query = path.indexOf( '?' );
        Map<String, String> params = new HashMap<>();
        if( query > 0 )
        {
            for( String param : path.substring( query + 1 ).split( "&" ) )
            {
                // The limit 2 keeps any further '=' in the value. A parameter without '=' makes
                // pair[1] throw ArrayIndexOutOfBoundsException, and a repeated name keeps its last
                // value.
                String[] pair = param.split( "=", 2 );
                params.put( pair[0], URLDecoder.decode( pair[1], StandardCharsets.UTF_8 ) );
            }
        }
        // servletPath must be a prefix of path; "/report" with servlet path "/report" leaves "",
        // which getPathInfo reports as null.
        String pathInfo = path.substring( servletPath.length(), query > 0 ? query : path.length() );
        Map<String, Object> attributes = new HashMap<>();
        // Every method not listed answers null, and for a method with a primitive return type the
        // proxy then throws NullPointerException.
        return (HttpServletRequest)Proxy.newProxyInstance( ViewerRequests.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class }, ( proxy, method, args ) -> switch( method.getName() ) {
            case "getMethod" -> "GET";
            case "getContextPath" -> "";
            case "getServletPath" -> servletPath;
            case "getPathInfo" -> pathInfo.isEmpty() ? null : pathInfo;
            case "getParameter" -> params.get( args[0] );
            case "getParameterMap" -> params.entrySet().stream().collect( Collectors.toMap( Map.Entry::getKey, param -> new String[] { param.getValue() } ) );
            case "getAttribute" -> attributes.get( args[0] );
            case "setAttribute" -> attributes.put( (String)args[0], args[1] );
            case "getLocale" -> Locale.ENGLISH;
            default -> null;
        } );
    }

    /**
     * Answers a GET request with the registered servlet of its path, as the dispatcher of the plugin host forwards it.
     *
     * @param path the path with its query
     * @return the body of the answer
     * @throws Exception if the servlet fails
     */
    static String get( String path ) throws Exception
    {
        int query = path.indexOf( '?' );
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // With servlet path "" the whole path before the query becomes path info, while forward
        // gets the path without its query.
        PluginDispatcherServlet.forward( query > 0 ? path.substring( 0, query ) : path, request( path, "" ), response( body ) );
        return body.toString( StandardCharsets.UTF_8 );
    }

    /**
     * Creates a response that fails on errors.
     *
     * @param body the body of the answer
     * @return the response
     */
    static HttpServletResponse response( ByteArrayOutputStream body )
    {
        // The stream appends every byte to body. isReady is always true and a write listener is
        // ignored, so only blocking writes are supported.
        ServletOutputStream out = new ServletOutputStream()
        {
            @Override
            public void write( int b )
            {
                body.write( b );
            }

            @Override
            public boolean isReady()
            {
                return true;
            }

            @Override
            public void setWriteListener( WriteListener listener )
            {
            }
        };
        // sendError throws an AssertionError such as "error 404", failing the test where the
        // servlet reports the error. Every other method, getWriter included, answers null, so a
        // body only arrives through getOutputStream.
        return (HttpServletResponse)Proxy.newProxyInstance( ViewerRequests.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class }, ( proxy, method, args ) -> {
            switch( method.getName() )
            {
                case "getOutputStream":
                    return out;
                case "sendError":
                    throw new AssertionError( "error " + args[0] );
                default:
                    return null;
            }
        } );
    }
}
