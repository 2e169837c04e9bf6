package com.inet.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.recovery.RecoveryConfiguration;
import com.inet.process.ServerStarter;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server started as a user starts it, in a folder with lib/ and plugins/: the start class and the Recovery
 * Manager with the settings of the remote GUI. The plugins of the web server and the remote GUI are zips with
 * their plugin.properties; their classes are given with the "&lt;id&gt;.classpath" property of the plugin manager.
 */
public class ServerStartTest
{
    @TempDir
    static Path               base;

    private static HttpClient client = HttpClient.newHttpClient();

    private static String     remotegui;

    @BeforeAll
    public static void layout() throws IOException
    {
        Path lib = Files.createDirectories( base.resolve( "lib" ) );
        for( String entry : System.getProperty( "java.class.path" ).split( File.pathSeparator ) )
        {
            Path path = Path.of( entry );
            if( path.getFileName().toString().startsWith( "remotegui" ) )
            {
                remotegui = entry;
            }
            else if( Files.isRegularFile( path ) )
            {
                Files.copy( path, lib.resolve( path.getFileName() ) );
            }
        }
        Path plugins = Files.createDirectories( base.resolve( "plugins" ) );
        zip( plugins.resolve( "webserver.zip" ), Files.readString( Path.of( "src/main/plugin/plugin.properties" ) ) );
        zip( plugins.resolve( "remotegui.zip" ), Files.readString( Path.of( "../remotegui/src/main/plugin/plugin.properties" ) ) );
        zip( plugins.resolve( "broken.zip" ), "id=broken\nentrypoint=broken.Plugin\nversion=1.0\ndependencies=missing\n" );
        Files.createDirectories( base.resolve( "system/.systemPrefs" ) );
        Files.createDirectories( base.resolve( "tmp" ) );
    }

    @Test
    public void startServeAndStop() throws Exception
    {
        int port = freePort();
        Path config = base.resolve( "config.properties" );
        Files.writeString( config, "listener.port=" + port + "\nlistener.bindaddress=127.0.0.1\n" );
        // forced: the logging, set up in the background at the start, may have created the empty default configuration
        Process importer = java( null, RecoveryConfiguration.class, "-forceImportConfig", "System/Default", config.toString() );
        importer.getOutputStream().close();
        String output = new String( importer.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        assertTrue( importer.waitFor( 60, TimeUnit.SECONDS ) && importer.exitValue() == 0, output );

        Path log = base.resolve( "server.log" );
        Process server = java( log, ServerStarter.class );
        try
        {
            // the licence challenge servlet of the core plugin answers, a path of no plugin servlet does not
            assertEquals( 200, waitForServer( server, log, "http://127.0.0.1:" + port + "/.well-known/license-challenge" ).statusCode() );
            assertEquals( 404, get( "http://127.0.0.1:" + port + "/nothing" ).statusCode() );
        }
        finally
        {
            // SIGTERM
            server.destroy();
        }
        assertTrue( server.waitFor( 60, TimeUnit.SECONDS ) );
        assertThrows( ConnectException.class, () -> get( "http://127.0.0.1:" + port + "/" ) );
    }

    @Test
    public void recoveryManagerPrintsItsUrls() throws Exception
    {
        int port = freePort();
        Path out = base.resolve( "recovery.out" );
        Process recovery = java( out, RecoveryConfiguration.class, "-client.ip", "127.0.0.1", "-port", Integer.toString( port ) );
        try
        {
            String output = Files.readString( out );
            for( int i = 0; i < 600 && !output.contains( "from the client" ) && recovery.isAlive(); i++ )
            {
                Thread.sleep( 100 );
                output = Files.readString( out );
            }
            assertTrue( output.contains( "Connect to the Recovery Manager using:\n* http://localhost:" + port + "/\n" ), output );
            // the plugin zip of the web server is loaded, the one with a missing dependency is refused with the reason:
            // in the log file, or on the console while the file logging is still set up in the background
            Path log = Path.of( output.substring( output.indexOf( "Logging to: " ) + 12, output.indexOf( ".log\n" ) + 4 ) );
            String refused = "Plugin 'broken' can not be used due to missing dependency: 'missing'!";
            for( int i = 0; i < 600 && !( Files.readString( log ) + Files.readString( out ) ).contains( refused ); i++ )
            {
                Thread.sleep( 100 );
            }
            assertTrue( ( Files.readString( log ) + Files.readString( out ) ).contains( refused ), Files.readString( log ) + Files.readString( out ) );
            // the printed address opens the remote GUI, whose page links the settings
            String url = "http://127.0.0.1:" + port;
            HttpResponse<String> root = get( url + "/" );
            assertEquals( "Jetty(12.1.15)", root.headers().firstValue( "Server" ).orElse( null ) );
            assertEquals( "/remotegui/", root.headers().firstValue( "Location" ).orElse( null ) );
            assertTrue( get( url + "/remotegui/" ).body().contains( "<a href=\"settings\">" ) );
            String settings = get( url + "/remotegui/settings" ).body();
            assertTrue( settings.contains( "<a href=\"settings?category=category.logging\">Logging</a>" ), settings );
            // a date format that is refused is not saved, a valid one is
            String logging = url + "/remotegui/settings?category=category.logging";
            assertTrue( get( logging ).body().contains( "name=\"log.dateformat\" value=\"M/d H:mm:ss\"" ) );
            assertTrue( post( logging, "log.dateformat=yyyy-qq" ).contains( "<li>Illegal pattern character 'q'</li>" ) );
            assertTrue( post( logging, "log.dateformat=dd.MM.yyyy" ).contains( "<li>The settings were saved.</li>" ) );
        }
        finally
        {
            recovery.destroy();
            recovery.waitFor( 60, TimeUnit.SECONDS );
        }
        Path export = base.resolve( "export.properties" );
        Process exporter = java( null, RecoveryConfiguration.class, "-exportConfig", "System/Default", export.toString() );
        exporter.getOutputStream().close();
        exporter.getInputStream().readAllBytes();
        assertTrue( exporter.waitFor( 60, TimeUnit.SECONDS ) );
        assertTrue( Files.readString( export ).contains( "log.dateformat=dd.MM.yyyy\n" ), Files.readString( export ) );
    }

    /**
     * Start a main class in a JVM of its own, in the folder of the layout. The logging is set up in the background on
     * the common pool, and lines logged before, such as the refusal of a plugin, are filtered at the level ERROR; with
     * one worker of the pool (a machine of two cores) the setup waits behind other tasks of the start, so the pool gets
     * more workers.
     *
     * @param log the file for the output or null to read it from the process
     * @param main the main class
     * @param args the arguments
     * @return the process, its error output merged into its output
     */
    private static Process java( Path log, Class<?> main, String... args ) throws IOException
    {
        List<String> cmd = new ArrayList<>( Arrays.asList( System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java", "-cp",
                                                           base.resolve( "lib" ) + File.separator + "*", "-Djava.awt.headless=true",
                                                           "-Djava.util.prefs.userRoot=" + base.resolve( "user" ),
                                                           "-Djava.util.prefs.systemRoot=" + base.resolve( "system" ),
                                                           "-DAppDataPath=" + base.resolve( "data" ), "-Djava.io.tmpdir=" + base.resolve( "tmp" ),
                                                           "-Dwebserver.classpath=" + System.getProperty( "java.class.path" ).replace( File.pathSeparatorChar, ';' ),
                                                           "-Dremotegui.classpath=" + remotegui,
                                                           "-Djava.util.concurrent.ForkJoinPool.common.parallelism=3", main.getName() ) );
        cmd.addAll( Arrays.asList( args ) );
        ProcessBuilder builder = new ProcessBuilder( cmd ).directory( base.toFile() ).redirectErrorStream( true );
        if( log != null )
        {
            builder.redirectOutput( log.toFile() );
        }
        return builder.start();
    }

    /**
     * Wait until the server answers.
     *
     * @param server the process of the server
     * @param log the output of the server
     * @param url the URL to get
     * @return the response
     */
    private static HttpResponse<String> waitForServer( Process server, Path log, String url ) throws Exception
    {
        for( int i = 0;; i++ )
        {
            try
            {
                return get( url );
            }
            catch( ConnectException e )
            {
                if( i > 600 || !server.isAlive() )
                {
                    throw new AssertionError( Files.readString( log ), e );
                }
                Thread.sleep( 100 );
            }
        }
    }

    private static HttpResponse<String> get( String url ) throws IOException, InterruptedException
    {
        return client.send( HttpRequest.newBuilder( URI.create( url ) ).build(), HttpResponse.BodyHandlers.ofString() );
    }

    private static String post( String url, String form ) throws IOException, InterruptedException
    {
        return client.send( HttpRequest.newBuilder( URI.create( url ) ).header( "Content-Type", "application/x-www-form-urlencoded" )
                                       .POST( HttpRequest.BodyPublishers.ofString( form ) ).build(), HttpResponse.BodyHandlers.ofString() ).body();
    }

    private static int freePort() throws IOException
    {
        try( ServerSocket socket = new ServerSocket( 0 ) )
        {
            return socket.getLocalPort();
        }
    }

    /**
     * Write a plugin zip that holds only its plugin.properties.
     *
     * @param file the zip file
     * @param properties the content of plugin.properties
     */
    private static void zip( Path file, String properties ) throws IOException
    {
        try( ZipOutputStream zip = new ZipOutputStream( Files.newOutputStream( file ) ) )
        {
            zip.putNextEntry( new ZipEntry( "plugin.properties" ) );
            zip.write( properties.getBytes( StandardCharsets.ISO_8859_1 ) );
        }
    }
}
