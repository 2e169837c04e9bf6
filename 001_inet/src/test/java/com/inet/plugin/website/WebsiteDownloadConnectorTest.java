/*
 * Checks the update lookup against a local HTTPS server whose key pair the test generates with
 * keytool. The server answers the versioned change file with a redirect, serves JSON at the moved
 * path and returns 404 for everything else. Every requested path is recorded, so the test can
 * assert that the redirect is followed exactly once. A second connector for an unknown product
 * must get null.
 */
package com.inet.plugin.website;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.inet.http.security.TrustAllTrustManager;
import com.inet.plugin.website.data.WebsiteDownloadResponseData;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The update check reads the version document of the product from the download website, follows a redirect
 * and gives null if there is no document. The website is a local HTTPS server with a key made by the test.
 */
public class WebsiteDownloadConnectorTest
{

    /**
     * Holds the PKCS12 key store, which is deleted after the test.
     */
    @TempDir
    Path tmp;

    @Test
    public void updateCheck() throws Exception
    {
        File keyStore = tmp.resolve( "key.p12" ).toFile();
        Process keytool = new ProcessBuilder( Path.of( System.getProperty( "java.home" ), "bin", "keytool" ).toString(), "-genkeypair", "-alias", "test",
                                              "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "1", "-keystore",
                                              keyStore.getPath(), "-storetype", "PKCS12", "-storepass", "secret" ).inheritIO().start();
        // The store file exists only if keytool exits with 0, so the test stops here before trying
        // to load a missing store.
        assertEquals( 0, keytool.waitFor() );
        KeyStore keys = KeyStore.getInstance( "PKCS12" );
        try( InputStream in = new FileInputStream( keyStore ) )
        {
            keys.load( in, "secret".toCharArray() );
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
        kmf.init( keys, "secret".toCharArray() );
        SSLContext serverContext = SSLContext.getInstance( "TLS" );
        // Only key managers are given, so the server presents the generated key.
        serverContext.init( kmf.getKeyManagers(), null, null );
        // the connections of this test JVM trust the key of the test server
        SSLContext clientContext = SSLContext.getInstance( "TLS" );
        clientContext.init( null, new TrustManager[] { new TrustAllTrustManager() }, null );
        // This default is static, so it stays in force for every HttpsURLConnection the JVM opens
        // later, not only for this test.
        HttpsURLConnection.setDefaultSSLSocketFactory( clientContext.getSocketFactory() );

        // Port 0 lets the system pick a free port, and the real port is read back on the next
        // lines.
        HttpsServer server = HttpsServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        server.setHttpsConfigurator( new HttpsConfigurator( serverContext ) );
        String base = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The handler runs on a server thread while the test thread reads the list afterwards, so
        // the list must be thread-safe.
        List<String> requests = new CopyOnWriteArrayList<>();
        server.createContext( "/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add( path );
            // The connector built with product "myproduct" and major version "5" requests exactly
            // this path, as the assertion on the recorded requests shows.
            if( path.equals( "/myproduct-5-latest.chng" ) )
            {
                exchange.getResponseHeaders().set( "Location", base + "moved.chng" );
                // A length of -1 sends no body, so the client gets only the Location header.
                exchange.sendResponseHeaders( 302, -1 );
            }
            else if( path.equals( "/moved.chng" ) )
            {
                // The JSON has a version, a last update and an empty list of download links; the
                // test checks only the version.
                byte[] json = "{\"version\":\"5.2.1\",\"lastUpdate\":\"3-Feb-2025\",\"downloadLinks\":[]}".getBytes( StandardCharsets.UTF_8 );
                exchange.sendResponseHeaders( 200, json.length );
                exchange.getResponseBody().write( json );
            }
            else
            {
                // The unknown product's request lands here, and the connector turns the 404 into
                // null.
                exchange.sendResponseHeaders( 404, -1 );
            }
            // Closing the exchange ends the response; without it the client waits for the body.
            exchange.close();
        } );
        server.start();
        try
        {
            WebsiteDownloadResponseData data = connector( base, "myproduct" ).getWebsiteDownloadResponseData( false );
            assertEquals( "5.2.1", data.getVersion() );
            // Exactly two requests in this order show that the redirect was followed once and that
            // nothing else was fetched.
            assertEquals( List.of( "/myproduct-5-latest.chng", "/moved.chng" ), requests );

            assertNull( connector( base, "unknown" ).getWebsiteDownloadResponseData( false ) );
        }
        finally
        {
            // A delay of 0 stops the server at once, even if an assertion failed.
            server.stop( 0 );
        }
    }

    /**
     * @param base the base URL of the test server
     * @param product the product
     * @return a connector that asks the test server for the major version 5 of the product
     */
    private static WebsiteDownloadConnector connector( String base, String product )
    {
        // Only the base URL is overridden, so the rest of the lookup runs as in production; the
        // beta flag is ignored.
        WebsiteDownloadConnector connector = new WebsiteDownloadConnector()
        {
            @Override
            protected String getUpdateCheckBaseUrl( boolean beta )
            {
                return base;
            }
        };
        // Major version "5" is the number that appears in the requested file name.
        connector.init( product, null, "5" );
        return connector;
    }
}
