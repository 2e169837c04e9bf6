/*
 * Runs two instances of the multicast DNS implementation in one JVM, one publishing services and
 * one querying for them. Each test waits on CompletableFutures that the listener callbacks
 * complete. Both instances are opened in try-with-resources, so they are closed even when an
 * assertion fails. Services are published with short names, but answers are compared in the
 * qualified form with the ".local." suffix. The second test checks that an exception thrown from
 * one listener does not stop a later query from being answered.
 */
package com.inet.mdns;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A service published on this machine is found by a query on this machine.
 */
public class MulticastDNSTest
{

    @TempDir
    static Path tmp;

    @BeforeAll
    static void tempFolders()
    {
        // Redirects the preference stores and the app data path to the temp folder before any
        // instance is built.
        System.setProperty( "java.util.prefs.userRoot", tmp.resolve( "user" ).toString() );
        System.setProperty( "java.util.prefs.systemRoot", tmp.resolve( "system" ).toString() );
        System.setProperty( "AppDataPath", tmp.toString() );
    }

    /**
     * The caller's subclass that reports the errors.
     */
    static class TestDNS extends AbstractMulticastDNS
    {
        TestDNS() throws Exception
        {
            super();
        }

        /**
         * Prints the errors the base class reports to standard error, so they show up in the test
         * output. Nothing is rethrown, so a reported error alone does not fail a test.
         */
        @Override
        protected void logError( Throwable t )
        {
            t.printStackTrace();
        }
    }

    @Test
    public void publishAndQuery() throws Exception
    {
        try( TestDNS publisher = new TestDNS(); TestDNS querier = new TestDNS() )
        {
            // Published with the short type and instance names, port 8080 and the text "path=/".
            // The query below uses the ".local." form of the type.
            publisher.publishService( "_inettest._tcp", "srv._inettest._tcp", 8080, "path=/" );
            CompletableFuture<String> service = new CompletableFuture<>();
            CompletableFuture<String> text = new CompletableFuture<>();
            // Each callback completes its own future. complete ignores every call after the first,
            // so repeated answers do not change the asserted value.
            querier.queryService( "_inettest._tcp.local.", new ServiceListener()
            {
                @Override
                public void onServiceReceived( String serviceInstanceName, String target, int port )
                {
                    service.complete( serviceInstanceName + " " + port );
                }

                @Override
                public void onTextReceived( String serviceInstanceName, String txt )
                {
                    text.complete( txt );
                }
            } );
            // get waits at most ten seconds and then throws TimeoutException, which fails the
            // test. The expected value joins the qualified instance name and the port with a
            // space.
            assertEquals( "srv._inettest._tcp.local. 8080", service.get( 10, TimeUnit.SECONDS ) );
            assertEquals( "path=/", text.get( 10, TimeUnit.SECONDS ) );
            // a type that was never queried
            querier.removeServiceListener( "_unknown._tcp", null );
        }
    }

    @Test
    public void failingListenerKeepsDiscovery() throws Exception
    {
        try( TestDNS publisher = new TestDNS(); TestDNS querier = new TestDNS() )
        {
            // Both types are published before any query, so the second lookup does not depend on
            // publishing after the failure.
            publisher.publishService( "_inetfail._tcp", "srv._inetfail._tcp", 8081, "path=/" );
            publisher.publishService( "_inetok._tcp", "srv._inetok._tcp", 8082, "path=/" );
            CompletableFuture<String> failed = new CompletableFuture<>();
            querier.queryService( "_inetfail._tcp.local.", new ServiceListener()
            {
                @Override
                public void onServiceReceived( String serviceInstanceName, String target, int port )
                {
                    failed.complete( serviceInstanceName );
                    // Thrown after the future is completed, so the assertion below sees the call
                    // even though the listener then fails.
                    throw new IllegalStateException( "listener failed" );
                }

                @Override
                public void onTextReceived( String serviceInstanceName, String txt )
                {
                }
            } );
            assertEquals( "srv._inetfail._tcp.local.", failed.get( 10, TimeUnit.SECONDS ) );
            // the failure of one listener does not end the discovery of other services
            CompletableFuture<String> service = new CompletableFuture<>();
            // This query starts only after the failing listener has run, so its answer shows that
            // discovery went on after that exception.
            querier.queryService( "_inetok._tcp.local.", new ServiceListener()
            {
                @Override
                public void onServiceReceived( String serviceInstanceName, String target, int port )
                {
                    service.complete( serviceInstanceName + " " + port );
                }

                @Override
                public void onTextReceived( String serviceInstanceName, String txt )
                {
                }
            } );
            assertEquals( "srv._inetok._tcp.local. 8082", service.get( 10, TimeUnit.SECONDS ) );
        }
    }
}
