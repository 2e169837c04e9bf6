package com.inet.lib.io;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class provide a method to register an URL protocol handler for all packages (static URL)
 */
public class URLProtocolManager {

    /**
     * Shared by every registration; the installed stream handler factory reads from this map
     * whenever URL asks it for a handler, so it must tolerate concurrent access.
     */
    private static Map<String, URLStreamHandler> protocolHandlers = new ConcurrentHashMap<>();

    /**
     * Register a new URL protocol and handler
     * 
     * @param protocol handle protocol
     * @param urlStreamHandler URL handler
     */
    public static void register( String protocol, URLStreamHandler urlStreamHandler )
    {
        Logger log = LogManager.getConfigLogger();
        // Stored before any check so that the factory installed below can already answer for this
        // protocol.
        protocolHandlers.put( protocol, urlStreamHandler );
        try
        {
            // check if this VM already support the given protocol
            checkProtocol( protocol, log );
        }
        catch( MalformedURLException mue )
        {
            // the protocol is not known yet: install a URLStreamHandlerFactory that delegates to the
            // registered handlers; if this fails, put the handlers into the URL class directly
            try
            {
                // setURLStreamHandlerFactory can be called only once per JVM. A second call throws
                // an Error, which the Throwable catch turns into the reflective fallback.
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // set our own handler
                        URL.setURLStreamHandlerFactory( new URLProtocolManagerURLStreamHandlerProvider() );
                    }
                }.run();


                // Rechecked because a factory can be set without error and the protocol still fail
                // to resolve. A MalformedURLException here also falls through to the fallback.
                checkProtocol( protocol, log );
            }
            catch( Throwable th2 )
            {
                // Copies the whole map, including handlers registered earlier.
                installHandlers( log );
                try
                {
                    checkProtocol( protocol, log );
                }
                catch( MalformedURLException mue2 )
                {
                    // Only logged, so register never throws, and the handler stays in the map.
                    log.error( "Could not register the URL protocol: " + protocol
                               + "\nsee at: https://faq.support.example/t/tomcat-with-java-17/281 - ", mue2 );
                }
            }
        }
    }

    /**
     * Unregister the URL protocol.
     *
     * @param protocol the URL protocol to unregister.
     */
    @SuppressWarnings("unused" )
    public static void unregister( final @Nonnull String protocol )
    {
        // Only the map entry goes; entries already copied into the URL handler table by
        // installHandlers remain there.
        protocolHandlers.remove( protocol );
    }

    /**
     * Put the registered handlers directly into the internal handler table of the URL class.
     */
    private static void installHandlers( Logger log )
    {
        try
        {
            // Reads a private static Hashtable by reflection. Any failure, such as module access
            // checks on newer JVMs, is only logged.
            Field declaredField = URL.class.getDeclaredField( "handlers" );
            declaredField.setAccessible( true );
            Hashtable<String, URLStreamHandler> handlers = (Hashtable<String, URLStreamHandler>)declaredField.get( null );
            handlers.putAll( protocolHandlers );
        }
        catch( Throwable e )
        {
            log.error( e );
        }
    }

    /**
     * Check if the protocol worked as we wanted.
     * 
     * @param protocol handle protocol
     * @param log the used log
     * @throws MalformedURLException if the protocol is not known
     */
    private static void checkProtocol( String protocol, Logger log )
        throws MalformedURLException
    {
        // Constructing the URL is the whole test: it throws MalformedURLException when no handler
        // resolves for the protocol. The path part is arbitrary.
        new URL( protocol + ":x.rpt" );
        if( log.isDebug() )
        {
            log.debug( "URL protocol " + protocol + " registered." );
        }
    }

    /**
     * Get a Handler for the specified protocol.
     * 
     * @param protocol the protocol
     * @return the URLStreamHandler or null
     */
    static @Nullable
    URLStreamHandler getHandler( String protocol )
    {
        return protocolHandlers.get( protocol );
    }
}
