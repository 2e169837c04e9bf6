/*
 * Starts the plugin manager with the remote GUI plugin and the sample plugin from the class path
 * in a temporary folder, then checks the registered GUI module, the time answer and the served
 * script. No request goes over the network. Instead, get picks the registered PluginServlet by its
 * path, fakes the request and the response with dynamic proxies, and collects the body in memory.
 * loadPlugins, including its wait for the vetoes, has to finish before any test calls get.
 */
package com.inet.application.currenttime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.http.PluginServlet;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoManager;
import com.inet.remote.gui.IModule;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The "Current Time" application in the remote GUI, loaded with the stand-in "remotegui" by the plugin
 * manager from the class path.
 */
class SampleApplicationTest {

    /**
     * JUnit fills this static field before the BeforeAll method runs and removes the folder after
     * the tests.
     */
    @TempDir
    static Path tmp;

    @BeforeAll
    static void loadPlugins() throws Exception {
        // The preference roots and the data path are set before init, each in its own subfolder of
        // the temporary folder.
        System.setProperty( "java.util.prefs.userRoot", tmp.resolve( "user" ).toString() );
        // without <systemRoot>/.systemPrefs the system preferences would fall back to the folder of the JDK
        Files.createDirectories( tmp.resolve( "system/.systemPrefs" ) );
        System.setProperty( "java.util.prefs.systemRoot", tmp.resolve( "system" ).toString() );
        System.setProperty( "AppDataPath", tmp.resolve( "data" ).toString() );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // The temporary folder is also the plugin folder, and both plugins are registered by class
        // name as already extracted.
        spm.setPluginDir( tmp.toString() );
        spm.addExtractedPlugin( "com.inet.remote.gui.RemoteGuiServerPlugin" );
        spm.addExtractedPlugin( SampleApplicationServerPlugin.class.getName() );
        spm.init();
        // the server is ready when its vetoes, e.g. the building of the search indexes, have ended
        while( VetoManager.getInstance().isCurrentlyVetoed() ) {
            Thread.sleep( 10 );
        }
    }

    @Test
    void serverTimeAndScriptInTheGui() throws Exception {
        List<IModule> modules = ServerPluginManager.getInstance().get( IModule.class );
        // Exactly one module is registered, the sample's, and its script name is the one the GUI
        // page must reference below.
        assertEquals( 1, modules.size() );
        assertEquals( "sampleapplication.app.js", modules.get( 0 ).getScriptName() );

        String answer = get( "/currenttime" );
        assertTrue( answer.matches( "\\{\"time\":\"[^\"]+\"\\}" ), answer );
        // The prefix {"time":" is 9 characters long and the closing "} is 2, so the substring is
        // the bare time value; it must parse and lie within 5 seconds of now.
        OffsetDateTime time = OffsetDateTime.parse( answer.substring( 9, answer.length() - 2 ) );
        assertTrue( Duration.between( time, OffsetDateTime.now() ).abs().getSeconds() < 5, answer );

        try( InputStream script = SampleApplicationServerPlugin.class.getResourceAsStream( "sampleapplication.js" ) ) {
            // The served script is the resource text followed by one newline.
            assertEquals( new String( script.readAllBytes(), StandardCharsets.UTF_8 ) + "\n", get( "/remotegui/sampleapplication.app.js" ) );
        }
        // The GUI start page must contain the script tag, which shows that the module is wired
        // into the page.
        assertTrue( get( "/remotegui/" ).contains( "<script src=\"sampleapplication.app.js\"></script>" ) );
    }

    /**
     * Answers a GET request with the registered servlet of the longest matching path.
     */
    private static String get( String path ) throws Exception {
        PluginServlet servlet = null;
        for( PluginServlet candidate : ServerPluginManager.getInstance().get( PluginServlet.class ) ) {
            // The longest matching prefix wins: if both "/" and "/remotegui" matched a path,
            // "/remotegui" would be chosen.
            if( path.startsWith( candidate.getPathSpec() ) && ( servlet == null || candidate.getPathSpec().length() > servlet.getPathSpec().length() ) ) {
                servlet = candidate;
            }
        }
        // pathInfo is whatever follows the servlet's path; for "/currenttime" it is empty, and the
        // request proxy then reports null.
        String pathInfo = path.substring( servlet.getPathSpec().length() );
        // Only the method, the path info and the locale are answered; every other request method
        // returns null.
        HttpServletRequest request = (HttpServletRequest)Proxy.newProxyInstance( SampleApplicationTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class }, ( proxy, method, args ) -> switch( method.getName() ) {
            case "getMethod" -> "GET";
            case "getPathInfo" -> pathInfo.isEmpty() ? null : pathInfo;
            case "getLocale" -> Locale.ENGLISH;
            default -> null;
        } );
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // OutputStream's array writes fall back to write(int) byte by byte, so this one method is
        // enough to capture the whole body.
        ServletOutputStream out = new ServletOutputStream() {
            @Override
            public void write( int b ) {
                body.write( b );
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener( WriteListener listener ) {
            }
        };
        HttpServletResponse response = (HttpServletResponse)Proxy.newProxyInstance( SampleApplicationTest.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class }, ( proxy, method, args ) -> {
            switch( method.getName() ) {
                case "getOutputStream":
                    return out;
                case "sendError":
                    // Any sendError fails the test with the path and the first argument, which is
                    // the status code.
                    throw new AssertionError( path + ": " + args[0] );
                default:
                    return null;
            }
        } );
        servlet.service( request, response );
        // The captured bytes are decoded as UTF-8.
        return body.toString( StandardCharsets.UTF_8 );
    }
}
