package com.inet.remote.gui.modules.adhoc;

import com.inet.adhoc.io.LocalRequestHandler;
import com.inet.remote.gui.modules.adhoc.components.CsvUploadDialog;

import java.io.ByteArrayInputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Window;
import nextapp.echo2.app.filetransfer.UploadEvent;
import nextapp.echo2.app.filetransfer.UploadSelect;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webcontainer.WebContainerServlet;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * A javax servlet container on the loopback address with an Echo2 application that opens the ad-hoc module. The
 * parameter "prompt" of the first request names the prompts of the report.
 */
public class EchoTestContainer implements AutoCloseable
{
    private static volatile TestApp last;

    private final Server            server = new Server();

    private final String            base;

    /**
     * Starts the container.
     * @throws Exception if it does not start
     */
    public EchoTestContainer() throws Exception
    {
        ServerConnector connector = new ServerConnector( server );
        connector.setHost( "127.0.0.1" );
        server.addConnector( connector );
        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        context.setContextPath( "/" );
        context.addServlet( TestServlet.class, "/adhoc" );
        server.setHandler( context.get() );
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort();
    }

    @Override
    public void close() throws Exception
    {
        server.stop();
    }

    /**
     * Opens a new session: the page of the application and its first synchronization, which initializes it.
     * @param prompts the prompts of the report
     * @return the session
     * @throws Exception if a request fails
     */
    public Session open( String... prompts ) throws Exception
    {
        Session session = new Session();
        session.get( "/adhoc" + (prompts.length > 0 ? "?prompt=" + String.join( "&prompt=", prompts ) : "") );
        session.client.send( HttpRequest.newBuilder( URI.create( base + "/adhoc?serviceId=Echo.Synchronize" ) ).timeout( Duration.ofSeconds( 30 ) )
                        .POST( HttpRequest.BodyPublishers.ofString( "<client-message trans-id=\"0\" type=\"initialize\"><message-part processor=\"EchoClientAnalyzer\"/></client-message>" ) ).build(),
                        HttpResponse.BodyHandlers.ofByteArray() );
        session.app = last;
        ApplicationInstance.setActive( session.app );
        return session;
    }

    /**
     * A session of a browser with its application.
     */
    public class Session
    {
        private final HttpClient client = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();

        /** the application of the session */
        public TestApp           app;

        /**
         * Sends a GET request.
         * @param uri the path and query
         * @return the response
         * @throws Exception if the request fails
         */
        public HttpResponse<byte[]> get( String uri ) throws Exception
        {
            return client.send( HttpRequest.newBuilder( URI.create( base + uri ) ).timeout( Duration.ofSeconds( 30 ) ).build(), HttpResponse.BodyHandlers.ofByteArray() );
        }

        /**
         * Sends a form with a POST request.
         * @param uri the path and query
         * @param form the encoded form
         * @return the response
         * @throws Exception if the request fails
         */
        public HttpResponse<byte[]> post( String uri, String form ) throws Exception
        {
            return client.send( HttpRequest.newBuilder( URI.create( base + uri ) ).timeout( Duration.ofSeconds( 30 ) ).header( "Content-Type", "application/x-www-form-urlencoded" )
                            .POST( HttpRequest.BodyPublishers.ofString( form ) ).build(), HttpResponse.BodyHandlers.ofByteArray() );
        }

        /**
         * Opens the CSV upload dialog and hands it a file as the upload component would.
         * @param fileName the name of the file
         * @param csv the content
         * @return the dialog
         */
        public CsvUploadDialog upload( String fileName, byte[] csv )
        {
            app.module.showCsvUpload();
            List<CsvUploadDialog> dialogs = find( app.getDefaultWindow(), CsvUploadDialog.class );
            CsvUploadDialog dialog = dialogs.get( dialogs.size() - 1 );
            UploadSelect select = find( dialog, UploadSelect.class ).get( 0 );
            select.notifyListener( new UploadEvent( select, fileName, new ByteArrayInputStream( csv ), csv.length ) );
            return dialog;
        }

        /**
         * Uploads a file with the CSV upload dialog and takes it with OK as the data of the report.
         * @param fileName the name of the file
         * @param csv the content
         */
        public void uploadData( String fileName, byte[] csv )
        {
            CsvUploadDialog dialog = upload( fileName, csv );
            find( dialog, Button.class ).stream().filter( b -> "OK".equals( b.getText() ) ).findFirst().get().doAction();
        }
    }

    /**
     * Returns the components of a type in a tree of components.
     * @param <T> the type
     * @param parent the root of the tree
     * @param type the type
     * @return the components, in the order of the tree
     */
    public static <T> List<T> find( Component parent, Class<T> type )
    {
        List<T> found = new ArrayList<>();
        for( Component child : parent.getComponents() )
        {
            if( type.isInstance( child ) )
            {
                found.add( type.cast( child ) );
            }
            found.addAll( find( child, type ) );
        }
        return found;
    }

    /**
     * The Echo2 servlet of the test application.
     */
    public static class TestServlet extends WebContainerServlet
    {
        @Override
        public ApplicationInstance newApplicationInstance()
        {
            return new TestApp();
        }
    }

    /**
     * An application that opens the ad-hoc module with a limit of 100 KB.
     */
    public static class TestApp extends ApplicationInstance
    {
        /** the module */
        public AdHocModule module;

        @Override
        public Window init()
        {
            Window window = new Window();
            Map<?, ?> params = ((ContainerContext)getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME )).getInitialRequestParameterMap();
            String[] prompts = params.containsKey( "prompt" ) ? (String[])params.get( "prompt" ) : new String[0];
            LocalRequestHandler engine = new LocalRequestHandler( prompts );
            module = new AdHocModule( engine, engine, 100 );
            last = this;
            return window;
        }
    }
}
