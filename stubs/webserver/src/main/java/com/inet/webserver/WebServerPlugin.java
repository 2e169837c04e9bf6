/*
 * Stand-in for the web server plugin of the product (plugin "webserver"), which is not part of this tree. It hands the
 * HTTP and WebSocket work on to an embedded Jetty: one servlet context with the PluginDispatcherServlet at "/*", the
 * request and session listeners of the core and the WebSocket endpoint "/websocket".
 */
package com.inet.webserver;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.http.ExpandableHttpSessionListener;
import com.inet.http.ExpandableServletRequestListener;
import com.inet.http.PluginDispatcherServlet;
import com.inet.http.websocket.WebSocketServerEndpoint;
import com.inet.logging.LogManager;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.ServletUtils;

import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.ee11.websocket.jakarta.server.config.JakartaWebSocketServletContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.InetAccessHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Starts the web server on init and stops it on reset. The listener is taken from the configuration
 * ("listener.port", "listener.bindaddress") and from the start properties that the Recovery Manager sets
 * ("autodetectPort", "bindAddress", "clientIP"). The URLs of the server are written back as the start properties
 * "UrlStrings" and "UrlString".
 */
@PluginInfo( id = "webserver", version = "24.4.239", group = "system" )
public class WebServerPlugin implements ServerPlugin
{
    /**
     * The port if the configuration has none.
     */
    private static final int DEFAULT_PORT = 9000;

    /**
     * The tries to find a free port with "autodetectPort".
     */
    private static final int PORT_TRIES  = 100;

    private Server           server;

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // the web server registers nothing, it serves the PluginServlets of the other plugins
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        start( spm.getStartProperties() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        try
        {
            if( server != null )
            {
                server.stop();
                server = null;
            }
        }
        catch( Exception e )
        {
            LogManager.getLogger( "Webserver" ).error( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        start( ServerPluginManager.getInstance().getStartProperties() );
    }

    /**
     * Start Jetty and write the URLs to the start properties.
     *
     * @param startProperties the start properties of the plugin manager
     */
    private void start( Properties startProperties )
    {
        String value = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.LISTENER_PORT.getKey() );
        int port = value == null || value.isBlank() ? DEFAULT_PORT : Integer.parseInt( value.trim() );
        String bindAddress = startProperties.getProperty( "bindAddress", ConfigKey.LISTENER_BIND_ADDRESS.getCurrent() );
        boolean autodetect = Boolean.parseBoolean( startProperties.getProperty( "autodetectPort" ) );
        String[] hosts = bindAddress == null || bindAddress.isBlank() ? new String[] { null } : bindAddress.trim().split( "\\s*[,;]\\s*" );

        ClassLoader threadLoader = Thread.currentThread().getContextClassLoader();
        // Jetty and the WebSocket API find their services with the context class loader
        Thread.currentThread().setContextClassLoader( getClass().getClassLoader() );
        try
        {
            for( int i = 0;; i++ )
            {
                int tryPort = autodetect ? port + 1 + i : port;
                server = createServer( hosts, tryPort, startProperties.getProperty( "clientIP" ) );
                try
                {
                    server.start();
                    setUrls( startProperties, hosts, tryPort );
                    LogManager.getLogger( "Webserver" ).info( "Web server started: " + startProperties.getProperty( "UrlStrings" ) );
                    return;
                }
                catch( IOException e )
                {
                    // the port is in use
                    server.stop();
                    if( !autodetect || i >= PORT_TRIES )
                    {
                        throw e;
                    }
                }
            }
        }
        catch( Exception e )
        {
            throw new IllegalStateException( "The web server could not be started on port " + port, e );
        }
        finally
        {
            Thread.currentThread().setContextClassLoader( threadLoader );
        }
    }

    /**
     * Create the server with one connector per bind address.
     *
     * @param hosts the bind addresses, null for all
     * @param port the port
     * @param clientIP the addresses of the clients that may connect, null for all
     * @return the server
     */
    private Server createServer( String[] hosts, int port, String clientIP )
    {
        Server server = new Server();
        for( String host : hosts )
        {
            ServerConnector connector = new ServerConnector( server );
            connector.setHost( host );
            connector.setPort( port );
            server.addConnector( connector );
        }

        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        context.setContextPath( "/" );
        context.setClassLoader( getClass().getClassLoader() );
        context.addEventListener( new ExpandableServletRequestListener() );
        context.addEventListener( new ExpandableHttpSessionListener() );
        ServletHolder dispatcher = new ServletHolder( PluginDispatcherServlet.class );
        dispatcher.setInitOrder( 1 );
        context.addServlet( dispatcher, "/*" );
        JakartaWebSocketServletContainerInitializer.configure( context, ( servletContext, container ) -> container.addEndpoint( new WebSocketServerEndpoint( "/websocket" ) ) );
        ServletUtils.setServletContext( context.getServletContext() );

        if( clientIP != null )
        {
            InetAccessHandler access = new InetAccessHandler();
            for( String ip : clientIP.trim().split( "\\s*[,;]\\s*" ) )
            {
                access.include( ip );
            }
            access.setHandler( context );
            server.setHandler( access );
        }
        else
        {
            server.setHandler( context );
        }
        return server;
    }

    /**
     * Write the URLs of the connectors to the start properties.
     *
     * @param startProperties the start properties
     * @param hosts the bind addresses, null for all
     * @param port the port
     */
    private static void setUrls( Properties startProperties, String[] hosts, int port )
    {
        List<String> urls = new ArrayList<>();
        for( String host : hosts )
        {
            String name = host == null || host.equals( "0.0.0.0" ) || host.equals( "::" ) ? "localhost" : host.contains( ":" ) ? "[" + host + "]" : host;
            urls.add( "http://" + name + ":" + port );
        }
        startProperties.setProperty( "UrlStrings", String.join( ",", urls ) );
        startProperties.setProperty( "UrlString", urls.get( 0 ) );
    }
}
