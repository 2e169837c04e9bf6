package com.inet.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.ConfigurationManager;
import com.inet.http.PluginServlet;
import com.inet.lib.json.EncodedReader;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoManager;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web server plugin started in this JVM with the core plugin: the plugin servlets answer over HTTP, the
 * WebSocket answers a ping with a pong, and reset stops the server.
 */
public class WebServerPluginTest
{
    /**
     * Not deleted, because the started server goes on writing its search index in the background.
     */
    @TempDir( cleanup = CleanupMode.NEVER )
    static Path               tmp;

    private static int        port;

    private static HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    public static void start() throws Exception
    {
        Files.createDirectories( tmp.resolve( "system/.systemPrefs" ) );
        System.setProperty( "java.util.prefs.userRoot", tmp.resolve( "user" ).toString() );
        System.setProperty( "java.util.prefs.systemRoot", tmp.resolve( "system" ).toString() );
        System.setProperty( "AppDataPath", tmp.resolve( "data" ).toString() );
        try( ServerSocket socket = new ServerSocket( 0 ) )
        {
            port = socket.getLocalPort();
        }
        Properties config = new Properties();
        config.setProperty( "listener.port", Integer.toString( port ) );
        config.setProperty( "listener.bindaddress", "127.0.0.1" );
        ConfigurationManager.getInstance().setTemporaryProperties( config );

        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.setPluginDir( Files.createDirectories( tmp.resolve( "plugins" ) ).toString() );
        spm.register( PluginServlet.class, new StaticServlet() );
        assertTrue( spm.addExtractedPlugin( WebServerPlugin.class.getName() ) );
        spm.init();
        // the server is ready when its vetoes, e.g. the building of the search indexes, have ended
        while( VetoManager.getInstance().isCurrentlyVetoed() )
        {
            Thread.sleep( 10 );
        }
        assertEquals( "http://127.0.0.1:" + port, spm.getStartProperties().getProperty( "UrlString" ) );
    }

    @AfterAll
    public static void stop()
    {
        ServerPluginManager.getInstance().reset();
        assertThrows( ConnectException.class, () -> get( "/static/x.css", Map.of() ) );
    }

    @Test
    public void staticContentWithMimeTypeLastModifiedAndHead() throws Exception
    {
        HttpResponse<String> response = get( "/static/x.css", Map.of() );
        assertEquals( 200, response.statusCode() );
        assertEquals( "body{}", response.body() );
        assertTrue( response.headers().firstValue( "Content-Type" ).orElse( "" ).startsWith( "text/css" ), response.headers().toString() );
        String lastModified = response.headers().firstValue( "Last-Modified" ).orElseThrow();

        assertEquals( 304, get( "/static/x.css", Map.of( "If-Modified-Since", lastModified ) ).statusCode() );

        HttpResponse<String> head = client.send( HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + port + "/static/x.css" ) )
                                                            .method( "HEAD", HttpRequest.BodyPublishers.noBody() ).build(),
                                                 HttpResponse.BodyHandlers.ofString() );
        assertEquals( 200, head.statusCode() );
        assertEquals( "", head.body() );

        assertEquals( 404, get( "/nothing", Map.of() ).statusCode() );
    }

    @Test
    public void webSocketPingIsAnsweredWithPong() throws Exception
    {
        BlockingQueue<byte[]> messages = new LinkedBlockingQueue<>();
        WebSocket socket = client.newWebSocketBuilder().buildAsync( URI.create( "ws://127.0.0.1:" + port + "/websocket" ), new WebSocket.Listener()
        {
            private ByteArrayOutputStream message = new ByteArrayOutputStream();

            @Override
            public CompletionStage<?> onBinary( WebSocket webSocket, ByteBuffer data, boolean last )
            {
                while( data.hasRemaining() )
                {
                    message.write( data.get() );
                }
                if( last )
                {
                    messages.add( message.toByteArray() );
                    message = new ByteArrayOutputStream();
                }
                webSocket.request( 1 );
                return null;
            }
        } ).join();
        socket.sendText( "{\"event\":\"ping\",\"data\":null}", true ).join();

        // the server sends its events in the encoded form of the core
        byte[] message = messages.poll( 20, TimeUnit.SECONDS );
        assertTrue( message != null, "no answer" );
        StringWriter event = new StringWriter();
        try( EncodedReader reader = new EncodedReader( new ByteArrayInputStream( message ) ) )
        {
            reader.transferTo( event );
        }
        assertTrue( event.toString().contains( "\"pong\"" ), event.toString() );
        socket.sendClose( WebSocket.NORMAL_CLOSURE, "" ).join();
    }

    /**
     * GET a path of the server.
     *
     * @param path the path
     * @param headers the request headers
     * @return the response
     */
    private static HttpResponse<String> get( String path, Map<String, String> headers ) throws IOException, InterruptedException
    {
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + port + path ) );
        headers.forEach( request::header );
        return client.send( request.build(), HttpResponse.BodyHandlers.ofString() );
    }

    /**
     * Sends a resource of this test as static content.
     */
    private static class StaticServlet implements PluginServlet
    {
        @Override
        public void init( ServletConfig config )
        {
        }

        @Override
        public void service( HttpServletRequest request, HttpServletResponse response ) throws IOException
        {
            ServletUtils.sendStaticContent( getClass().getResource( "/static" + request.getPathInfo() ), request, response );
        }

        @Override
        public void destroy()
        {
        }

        @Override
        public String getPathSpec()
        {
            return "/static";
        }
    }
}
