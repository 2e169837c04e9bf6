/*
 * Exercises PluginDispatcherServlet through HttpMocks.call. Before any test, UsersTestServer is
 * started and two EchoServlets with path specs "/a" and "/a/b" are registered as PluginServlet
 * extensions. Then one dispatcher is created and initialized with a config whose methods all
 * return null. All tests share that dispatcher and the DynamicExtensionManager singleton, so a
 * test that registers an extension removes it again in a finally block. The remaining tests check
 * URL reconstruction from forwarded headers and the remote address kept by SessionStore.
 */
package com.inet.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.http.HttpMocks.Request;
import com.inet.http.HttpMocks.Response;
import com.inet.http.servlet.SessionStore;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.usersandgroups.UsersTestServer;

import jakarta.servlet.Filter;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The dispatcher sends each request through the filter chain to the plugin servlet with the longest path spec.
 * The polling fallback of the WebSocket answers a ping with a pong.
 * The URL of the client is taken from the X-Forwarded-* headers of a proxy.
 */
public class PluginDispatcherServletTest
{
    private static PluginDispatcherServlet dispatcher;

    @BeforeAll
    public static void start() throws Exception
    {
        UsersTestServer.start();
        DynamicExtensionManager.getInstance().register( PluginServlet.class, new EchoServlet( "/a" ) );
        DynamicExtensionManager.getInstance().register( PluginServlet.class, new EchoServlet( "/a/b" ) );
        dispatcher = new PluginDispatcherServlet();
        dispatcher.init( (ServletConfig)Proxy.newProxyInstance( ServletConfig.class.getClassLoader(), new Class[] { ServletConfig.class },
                                                                ( p, m, a ) -> null ) );
    }

    @Test
    public void dispatchByLongestPathSpecThroughFilters() throws Exception
    {
        // "/a/b/c" matches both specs and goes to the longer one, "/a/b", which leaves "/c" as
        // path info.
        assertEquals( "/a/b|/c", HttpMocks.call( dispatcher, new Request( "/a/b/c" ) ).text() );
        // An exact match of the spec leaves path info null.
        assertEquals( "/a|null", HttpMocks.call( dispatcher, new Request( "/a" ) ).text() );
        // "/ab" starts with "/a" but not at a segment boundary, so no servlet matches and the
        // status is 404.
        assertEquals( 404, HttpMocks.call( dispatcher, new Request( "/ab" ) ).status );
        assertEquals( 404, HttpMocks.call( dispatcher, new Request( "/.well-known/license-challenge/unknown" ) ).status );

        // The filter sets a header before passing the call on, so the response carries both the
        // header and the servlet's body.
        Filter filter = ( request, response, chain ) -> {
            ((HttpServletResponse)response).setHeader( "X-Filter", "passed" );
            chain.doFilter( request, response );
        };
        DynamicExtensionManager.getInstance().register( Filter.class, filter );
        try
        {
            Response response = HttpMocks.call( dispatcher, new Request( "/a/x" ) );
            assertEquals( "passed", response.header( "X-Filter" ) );
            assertEquals( "/a|/x", response.text() );
        }
        finally
        {
            // Removed in finally so the filter does not run for requests in the other tests.
            DynamicExtensionManager.getInstance().unregister( Filter.class, filter );
        }
    }

    @Test
    public void pollingPingIsAnsweredWithPong() throws Exception
    {
        Request first = new Request( "/websocket/poll1/polling_getevents" );
        // A session is created during this first poll if the dispatcher asks for one, and
        // first.session keeps it for the follow-up requests.
        assertTrue( HttpMocks.call( dispatcher, first ).decoded().contains( "connection.offline" ) );

        Request ping = new Request( "/websocket/poll1/polling_sendevent" );
        ping.method = "POST";
        ping.body = "{\"event\":\"ping\",\"data\":null}".getBytes( StandardCharsets.UTF_8 );
        // Reusing first.session is what links this request to the first one; a new Request would
        // otherwise get a Session of its own.
        ping.session = first.session;
        String events = HttpMocks.call( dispatcher, ping ).decoded();
        // The pong can arrive later, so polling repeats up to 50 times at 100 ms, about five
        // seconds, before the assertion fails with the last events as its message.
        for( int i = 0; i < 50 && !events.contains( "pong" ); i++ )
        {
            Thread.sleep( 100 );
            Request poll = new Request( "/websocket/poll1/polling_getevents" );
            poll.session = first.session;
            events = HttpMocks.call( dispatcher, poll ).decoded();
        }
        assertTrue( events.contains( "pong" ), events );
    }

    @Test
    public void forwardedHeadersGiveTheUrlOfTheClient()
    {
        Request request = new Request( "/a" );
        // Without forwarded headers, the URL comes from the mock's scheme, host and port.
        assertEquals( "http://localhost:8080", ProxyHttpServletRequest.getHttpServerPort( request.proxy() ).toString() );
        request.headers.put( "X-Forwarded-Proto", "https" );
        // Only the first host in the comma-separated list is used, and its port replaces 8080.
        request.headers.put( "X-Forwarded-Host", "example.com:8443, proxy.local" );
        assertEquals( "https://example.com:8443", ProxyHttpServletRequest.getHttpServerPort( request.proxy() ).toString() );
        // A forwarded host without a port gives a URL without a port, not one with 8080.
        request.headers.put( "X-Forwarded-Host", "example.com" );
        assertEquals( "https://example.com", ProxyHttpServletRequest.getHttpServerPort( request.proxy() ).toString() );
    }

    @Test
    public void remoteAddressIsTheAddressOfTheConnection()
    {
        Request request = new Request( "/a" );
        // The X-Forwarded-For values are ignored; the address comes from getRemoteAddr of the
        // connection.
        request.headers.put( "X-Forwarded-For", "203.0.113.7, 10.0.0.2" );
        SessionStore.setHttpServletRequest( request.proxy() );
        try
        {
            assertEquals( "127.0.0.1", SessionStore.getRemoteAddr() );
        }
        finally
        {
            // Cleared in finally so the stored request does not remain for other tests.
            SessionStore.reset();
        }
    }

    /**
     * Writes its servlet path and path info.
     */
    private static class EchoServlet implements PluginServlet
    {
        private final String pathSpec;

        EchoServlet( String pathSpec )
        {
            this.pathSpec = pathSpec;
        }

        @Override
        public String getPathSpec()
        {
            return pathSpec;
        }

        @Override
        public void init( ServletConfig config )
        {
        }

        @Override
        public void service( HttpServletRequest request, HttpServletResponse response ) throws java.io.IOException
        {
            // String concatenation turns a null path info into the text "null", which the
            // assertions compare against.
            response.getOutputStream().write( (request.getServletPath() + "|" + request.getPathInfo()).getBytes( StandardCharsets.UTF_8 ) );
        }

        @Override
        public void destroy()
        {
        }
    }
}
