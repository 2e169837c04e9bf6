/*
 * Stands in for a servlet container in tests. Session, Request and Response keep their state in
 * plain public fields and hand out java.lang.reflect.Proxy objects whose handlers switch on the
 * invoked method name and read or write those fields. The handlers read the fields on every call,
 * so a test may change headers, body, method or session after taking a proxy, and the next call
 * sees the change. call ties the pieces together: it wraps the request proxy in one
 * ServletRequestEvent, lets ExpandableServletRequestListener initialize it, runs the dispatcher,
 * and destroys the event in a finally block. Any method not listed in a switch returns null.
 */
package com.inet.http;

import com.inet.lib.json.EncodedReader;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletRequestEvent;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletMapping;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Requests, responses and sessions for tests without a web server, and the request cycle of a container: request
 * listener, dispatcher servlet, request listener.
 */
public final class HttpMocks
{
    private HttpMocks()
    {
    }

    /**
     * Run one request through the listener and the dispatcher as the web server does.
     *
     * @param dispatcher the initialized dispatcher
     * @param request the request
     * @return the response
     * @throws Exception on errors
     */
    public static Response call( PluginDispatcherServlet dispatcher, Request request ) throws Exception
    {
        Response response = new Response();
        ExpandableServletRequestListener listener = new ExpandableServletRequestListener();
        // The context is a proxy whose every method returns null; it exists only because the event
        // needs one.
        ServletContext context = (ServletContext)Proxy.newProxyInstance( HttpMocks.class.getClassLoader(), new Class[] { ServletContext.class },
                                                                         ( p, m, a ) -> null );
        // One event serves both listener calls, and the request proxy is cached, so the listener
        // and the dispatcher see the same request object.
        ServletRequestEvent event = new ServletRequestEvent( context, request.proxy() );
        listener.requestInitialized( event );
        try
        {
            dispatcher.service( request.proxy(), response.proxy() );
        }
        finally
        {
            // Placed in finally so requestDestroyed runs even when service throws, which keeps the
            // initialize and destroy calls paired.
            listener.requestDestroyed( event );
        }
        return response;
    }

    /**
     * A session with attributes.
     */
    public static class Session
    {
        /**
         * The live attribute store: the session proxy reads and writes it, and tests may fill or
         * inspect it directly.
         */
        public final Map<String, Object> attributes = new HashMap<>();

        /**
         * A prefix plus the nanosecond clock, so sessions created one after another get different
         * ids in practice.
         */
        private final String             id         = "S" + System.nanoTime();

        /**
         * Serves as both the creation time and the last access time; nothing here updates it.
         */
        private final long               created    = System.currentTimeMillis();

        private HttpSession              proxy;

        public HttpSession proxy()
        {
            // Created once and cached, so every request that shares this Session gets the same
            // HttpSession instance.
            if( proxy == null )
            {
                proxy = (HttpSession)Proxy.newProxyInstance( HttpMocks.class.getClassLoader(), new Class[] { HttpSession.class }, ( p, m, a ) -> {
                    switch( m.getName() )
                    {
                        case "getAttribute":
                            return attributes.get( a[0] );
                        case "setAttribute":
                            // Setting null removes the key, as the servlet API defines for
                            // setAttribute.
                            if( a[1] == null )
                            {
                                attributes.remove( a[0] );
                            }
                            else
                            {
                                attributes.put( (String)a[0], a[1] );
                            }
                            return null;
                        case "removeAttribute":
                            attributes.remove( a[0] );
                            return null;
                        case "getAttributeNames":
                            // The keys are copied, so the enumeration is unaffected if attributes
                            // change while it is being walked.
                            return Collections.enumeration( new ArrayList<>( attributes.keySet() ) );
                        case "getId":
                            return id;
                        case "getCreationTime":
                        case "getLastAccessedTime":
                            return created;
                        case "invalidate":
                            attributes.clear();
                            return null;
                        // Identity-based hashCode and equals let the proxy serve as a hash map
                        // key. A null return for their int or boolean result would make the proxy
                        // throw NullPointerException.
                        case "hashCode":
                            return System.identityHashCode( p );
                        case "equals":
                            return p == a[0];
                        default:
                            // Every other method returns null; a method with a primitive return
                            // type would throw NullPointerException here, so such a method needs
                            // its own case.
                            return null;
                    }
                } );
            }
            return proxy;
        }
    }

    /**
     * A request to a path below the root context.
     */
    public static class Request
    {
        /**
         * Read on every call, so a test can switch to POST after building the request, as the
         * polling test does.
         */
        public String                    method     = "GET";

        public final String              path;

        public final Map<String, String> headers    = new HashMap<>();

        public final List<Cookie>        cookies    = new ArrayList<>();

        public final Map<String, Object> attributes = new HashMap<>();

        public Session                   session;

        public Principal                 principal;

        /**
         * Each getInputStream call returns it whole, and getContentLength measures it.
         */
        public byte[]                    body       = new byte[0];

        private HttpServletRequest       proxy;

        public Request( String path )
        {
            this.path = path;
        }

        public HttpServletRequest proxy()
        {
            if( proxy == null )
            {
                proxy = (HttpServletRequest)Proxy.newProxyInstance( HttpMocks.class.getClassLoader(), new Class[] { HttpServletRequest.class }, ( p, m, a ) -> {
                    switch( m.getName() )
                    {
                        case "getMethod":
                            return method;
                        case "getServletPath":
                        case "getContextPath":
                            return "";
                        case "getPathInfo":
                        case "getRequestURI":
                            return path;
                        case "getRequestURL":
                            return new StringBuffer( "http://localhost:8080" + path );
                        case "getHeader":
                            return headers.get( a[0] );
                        case "getHeaders":
                            // Each name holds a single value, so the enumeration has one element
                            // or none.
                            return Collections.enumeration( headers.containsKey( a[0] ) ? List.of( headers.get( a[0] ) ) : List.of() );
                        case "getHeaderNames":
                            return Collections.enumeration( headers.keySet() );
                        case "getCookies":
                            // Returns null rather than an empty array when there are no cookies,
                            // matching the servlet API.
                            return cookies.isEmpty() ? null : cookies.toArray( new Cookie[0] );
                        case "getSession":
                            // a is null for getSession() and holds the create flag for
                            // getSession(boolean). A new Session is stored in the field, so the
                            // test and later requests sharing it see the same one.
                            // getSession(false) with no session returns null.
                            if( session == null && (a == null || (Boolean)a[0]) )
                            {
                                session = new Session();
                            }
                            return session == null ? null : session.proxy();
                        case "getAttribute":
                            return attributes.get( a[0] );
                        case "setAttribute":
                            attributes.put( (String)a[0], a[1] );
                            return null;
                        case "removeAttribute":
                            attributes.remove( a[0] );
                            return null;
                        case "getUserPrincipal":
                            return principal;
                        case "isUserInRole":
                            // Any principal counts as a member of the role "admin" and of no other
                            // role; with no principal every role check is false.
                            return principal != null && "admin".equals( a[0] );
                        case "getLocale":
                            return Locale.ENGLISH;
                        case "getLocales":
                            return Collections.enumeration( List.of( Locale.ENGLISH ) );
                        case "getRemoteAddr":
                        case "getLocalAddr":
                            return "127.0.0.1";
                        case "getScheme":
                            return "http";
                        case "getServerName":
                            return "localhost";
                        case "getServerPort":
                        case "getLocalPort":
                            return 8080;
                        case "getContentLength":
                            return body.length;
                        case "getContentLengthLong":
                            return (long)body.length;
                        case "getInputStream":
                            // Each call makes a new stream, so every call reads body from its
                            // start.
                            return new BytesInputStream( body );
                        case "getHttpServletMapping":
                            return (HttpServletMapping)Proxy.newProxyInstance( HttpMocks.class.getClassLoader(), new Class[] { HttpServletMapping.class },
                                                                               ( p2, m2, a2 ) -> "getPattern".equals( m2.getName() ) ? "/*" : null );
                        case "isSecure":
                        case "isAsyncStarted":
                            return false;
                        case "hashCode":
                            return System.identityHashCode( p );
                        case "equals":
                            return p == a[0];
                        default:
                            return null;
                    }
                } );
            }
            return proxy;
        }
    }

    /**
     * A response that records status, headers, cookies and body.
     */
    public static class Response
    {
        /**
         * Defaults to 200 and changes only through setStatus, sendError or sendRedirect.
         */
        public int                             status  = 200;

        /**
         * Header names are case-sensitive keys; each name maps to its values in the order they
         * were added.
         */
        public final Map<String, List<String>> headers = new HashMap<>();

        public final List<Cookie>              cookies = new ArrayList<>();

        public final ByteArrayOutputStream     body    = new ByteArrayOutputStream();

        /**
         * Set by sendError, sendRedirect and flushBuffer, and reported by isCommitted.
         */
        private boolean                        committed;

        public String header( String name )
        {
            List<String> values = headers.get( name );
            // Returns only the first value of a multi-valued header, or null when the name is
            // absent.
            return values == null ? null : values.get( 0 );
        }

        public String text()
        {
            return body.toString( StandardCharsets.UTF_8 );
        }

        /**
         * @return the body of an "application/binary-json" response as text
         * @throws IOException if the body can not be read
         */
        public String decoded() throws IOException
        {
            StringBuilder text = new StringBuilder();
            try( EncodedReader reader = new EncodedReader( new ByteArrayInputStream( body.toByteArray() ) ) )
            {
                // Reads decoded chars until a negative result ends the stream.
                for( int c = reader.read(); c >= 0; c = reader.read() )
                {
                    text.append( (char)c );
                }
            }
            return text.toString();
        }

        /**
         * Not cached: each call makes a new proxy with its own stream and writer, but all of them
         * append to the same body.
         */
        public HttpServletResponse proxy()
        {
            ServletOutputStream out = new ServletOutputStream()
            {
                @Override
                public void write( int b )
                {
                    body.write( b );
                }

                @Override
                public boolean isReady()
                {
                    return true;
                }

                @Override
                public void setWriteListener( WriteListener writeListener )
                {
                }
            };
            // With autoFlush, PrintWriter flushes only on println, printf and format; other writes
            // reach body only after a flush or close.
            PrintWriter writer = new PrintWriter( out, true, StandardCharsets.UTF_8 );
            return (HttpServletResponse)Proxy.newProxyInstance( HttpMocks.class.getClassLoader(), new Class[] { HttpServletResponse.class }, ( p, m, a ) -> {
                switch( m.getName() )
                {
                    case "setStatus":
                        status = (Integer)a[0];
                        return null;
                    // Records the code and marks the response committed; no error body is written.
                    case "sendError":
                        status = (Integer)a[0];
                        committed = true;
                        return null;
                    case "getStatus":
                        return status;
                    case "sendRedirect":
                        status = 302;
                        // Replaces any earlier Location values with the single target.
                        headers.put( "Location", new ArrayList<>( List.of( (String)a[0] ) ) );
                        committed = true;
                        return null;
                    case "addHeader":
                        // addHeader appends to the list for the name, while setHeader below
                        // replaces it with one value. String.valueOf stores non-string values as
                        // text.
                        headers.computeIfAbsent( (String)a[0], k -> new ArrayList<>() ).add( String.valueOf( a[1] ) );
                        return null;
                    case "setHeader":
                        headers.put( (String)a[0], new ArrayList<>( List.of( String.valueOf( a[1] ) ) ) );
                        return null;
                    case "getHeader":
                        return header( (String)a[0] );
                    case "containsHeader":
                        return headers.containsKey( a[0] );
                    case "addCookie":
                        cookies.add( (Cookie)a[0] );
                        return null;
                    case "getOutputStream":
                        return out;
                    case "getWriter":
                        return writer;
                    case "flushBuffer":
                        committed = true;
                        return null;
                    case "isCommitted":
                        return committed;
                    case "hashCode":
                        return System.identityHashCode( p );
                    case "equals":
                        return p == a[0];
                    default:
                        return null;
                }
            } );
        }
    }

    /**
     * Feeds a byte array to the servlet input API. isReady is always true and the read listener is
     * ignored, so only blocking reads are served.
     */
    private static class BytesInputStream extends ServletInputStream
    {
        private final ByteArrayInputStream in;

        BytesInputStream( byte[] body )
        {
            in = new ByteArrayInputStream( body );
        }

        @Override
        public int read()
        {
            return in.read();
        }

        @Override
        public boolean isFinished()
        {
            // Finished once every byte has been read; an empty body counts as finished from the
            // start.
            return in.available() == 0;
        }

        @Override
        public boolean isReady()
        {
            return true;
        }

        @Override
        public void setReadListener( ReadListener readListener )
        {
        }
    }
}
