package com.inet.remote.gui.modules.adhoc;

import com.inet.remote.gui.AdHocHost;
import com.inet.remote.gui.modules.adhoc.components.CsvUploadDialog;

import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.filetransfer.UploadSelect;
import nextapp.echo2.webcontainer.ContainerInstance;

/**
 * Browser sessions with the host of the ad-hoc module (AdHocHost) on a free port.
 */
public class EchoTestContainer implements AutoCloseable
{
    private final AdHocHost host = new AdHocHost( 0 );

    private final String    base = "http://127.0.0.1:" + host.getPort();

    /**
     * Starts the host.
     * @throws Exception if it does not start
     */
    public EchoTestContainer() throws Exception
    {
    }

    @Override
    public void close() throws Exception
    {
        host.close();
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
        session.app = AdHocHost.HostApp.last;
        session.module = (AdHocModule)session.app.module;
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
        public AdHocHost.HostApp app;

        /** the ad-hoc module of the application */
        public AdHocModule       module;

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
            return post( uri, "application/x-www-form-urlencoded", form.getBytes( StandardCharsets.UTF_8 ) );
        }

        /**
         * Sends a POST request.
         * @param uri the path and query
         * @param type the content type
         * @param body the body
         * @return the response
         * @throws Exception if the request fails
         */
        public HttpResponse<byte[]> post( String uri, String type, byte[] body ) throws Exception
        {
            return client.send( HttpRequest.newBuilder( URI.create( base + uri ) ).timeout( Duration.ofSeconds( 30 ) ).header( "Content-Type", type )
                            .POST( HttpRequest.BodyPublishers.ofByteArray( body ) ).build(), HttpResponse.BodyHandlers.ofByteArray() );
        }

        /**
         * Posts a file as the file chooser of an upload component does.
         * @param uri the service of the component
         * @param fileName the name of the file
         * @param content the content
         * @return the response
         * @throws Exception if the request fails
         */
        public HttpResponse<byte[]> postFile( String uri, String fileName, byte[] content ) throws Exception
        {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.writeBytes( ("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n\r\n").getBytes( StandardCharsets.UTF_8 ) );
            body.writeBytes( content );
            body.writeBytes( "\r\n--b0--\r\n".getBytes( StandardCharsets.UTF_8 ) );
            return post( uri, "multipart/form-data; boundary=b0", body.toByteArray() );
        }

        /**
         * Opens the CSV upload dialog and posts a file to the service of its upload component.
         * @param fileName the name of the file
         * @param csv the content
         * @return the dialog
         * @throws Exception if the request fails
         */
        public CsvUploadDialog upload( String fileName, byte[] csv ) throws Exception
        {
            module.showCsvUpload();
            List<CsvUploadDialog> dialogs = find( app.getDefaultWindow(), CsvUploadDialog.class );
            CsvUploadDialog dialog = dialogs.get( dialogs.size() - 1 );
            UploadSelect select = find( dialog, UploadSelect.class ).get( 0 );
            postFile( "/adhoc?serviceId=Echo.UploadSelect&id=" + ContainerInstance.getElementId( select ), fileName, csv );
            return dialog;
        }

        /**
         * Uploads a file with the CSV upload dialog and takes it with OK as the data of the report.
         * @param fileName the name of the file
         * @param csv the content
         * @throws Exception if the request fails
         */
        public void uploadData( String fileName, byte[] csv ) throws Exception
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

}
