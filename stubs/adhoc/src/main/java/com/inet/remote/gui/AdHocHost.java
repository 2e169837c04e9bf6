/*
 * Stand-in for the web GUI host (plugin "remotegui"), which is not part of this tree, where it opens the ad-hoc wizard
 * in an Echo2 application: a javax servlet container (Jetty 12, ee8) on the loopback address that serves the
 * application at /adhoc. Start: AdHocHost PORT.
 */
package com.inet.remote.gui;

import com.inet.adhoc.io.LocalRequestHandler;

import java.beans.Expression;
import java.beans.Statement;
import java.util.Map;

import javax.servlet.MultipartConfigElement;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.Window;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webcontainer.WebContainerServlet;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * The servlet container with the Echo2 application of the ad-hoc wizard. The parameter "prompt" of the first request
 * names the prompts of the report.
 */
public class AdHocHost implements AutoCloseable
{
    private final Server server = new Server();

    private final int    port;

    /**
     * Starts the container.
     * @param port the port, 0 for a free one
     * @throws Exception if it does not start
     */
    public AdHocHost( int port ) throws Exception
    {
        ServerConnector connector = new ServerConnector( server );
        connector.setHost( "127.0.0.1" );
        connector.setPort( port );
        server.addConnector( connector );
        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        context.setContextPath( "/" );
        // the container parses the files that the upload component posts
        context.addServlet( HostServlet.class, "/adhoc" ).getRegistration().setMultipartConfig( new MultipartConfigElement( "" ) );
        server.setHandler( context.get() );
        server.start();
        this.port = connector.getLocalPort();
    }

    /**
     * Returns the port.
     * @return the port
     */
    public int getPort()
    {
        return port;
    }

    @Override
    public void close() throws Exception
    {
        server.stop();
    }

    /**
     * Serves the application until the process ends.
     * @param args the port
     * @throws Exception if it does not start
     */
    public static void main( String[] args ) throws Exception
    {
        new AdHocHost( Integer.parseInt( args[0] ) ).server.join();
    }

    /**
     * The Echo2 servlet of the application.
     */
    public static class HostServlet extends WebContainerServlet
    {
        @Override
        public ApplicationInstance newApplicationInstance()
        {
            return new HostApp();
        }
    }

    /**
     * An application that opens the ad-hoc module with the engine stand-in and an upload limit of 100 KB, with buttons
     * for the CSV upload and the preview.
     */
    public static class HostApp extends ApplicationInstance
    {
        /** the application initialized last */
        public static volatile HostApp last;

        /** the module */
        public Object                  module;

        @Override
        public Window init()
        {
            Window window = new Window();
            Map<?, ?> params = ((ContainerContext)getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME )).getInitialRequestParameterMap();
            LocalRequestHandler engine = new LocalRequestHandler( params.containsKey( "prompt" ) ? (String[])params.get( "prompt" ) : new String[0] );
            try
            {
                // the module is in 009_adhoc, which builds on this stand-in
                module = new Expression( Class.forName( "com.inet.remote.gui.modules.adhoc.AdHocModule" ), "new", new Object[] { engine, engine, 100 } ).getValue();
            }
            catch( Exception e )
            {
                throw new IllegalStateException( e );
            }
            Row row = new Row();
            row.add( button( "CSV upload", "showCsvUpload" ) );
            row.add( button( "Preview PDF", "showPreview", "pdf" ) );
            row.add( button( "Preview PNG", "showPreview", "png" ) );
            window.getContent().add( row );
            last = this;
            return window;
        }

        private Button button( String text, String method, Object... args )
        {
            Button button = new Button( text );
            button.addActionListener( e -> {
                try
                {
                    new Statement( module, method, args ).execute();
                }
                catch( Exception ex )
                {
                    throw new IllegalStateException( ex );
                }
            } );
            return button;
        }
    }
}
