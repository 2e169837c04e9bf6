/*
 * Builds the handler tree below a Web API extension: each handler knows its path token and its
 * child handlers. WebAPIServlet walks the children one path element at a time and then calls
 * handleRequest on the last handler. The base class ignores the path value handed in and calls the
 * four-argument handle. WithParentPathToken reroutes handleRequest so the value reaches its
 * five-argument handle as a typed parameter. A handler can stop the walk early through
 * coreServletHasToHandleRequest. It returns either an object for the servlet to write as JSON or
 * null after writing the response itself.
 */
package com.inet.plugin.webapi.api.handler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handles the requests of a Web API extension for one path token. Its child handlers serve the path elements below it.
 *
 * @param <I> the type of the input
 * @param <O> the type of the result that is written as JSON; a handler that writes the response itself returns null
 */
public abstract class RequestHandler<I, O>
{
    /**
     * Also the key under which the parent handler or the extension stores this handler.
     */
    private final String                             pathToken;

    /**
     * Children by path token; unlike the extension there is no fallback, so an element without an
     * exact match makes the servlet answer that the file does not exist.
     */
    private final Map<String, RequestHandler<?, ?>> requestHandlers = new HashMap<>();

    /**
     * Creates a handler.
     *
     * @param pathToken the path element that this handler serves
     */
    public RequestHandler( @Nonnull String pathToken )
    {
        this.pathToken = pathToken;
    }

    /**
     * Returns the path element that this handler serves.
     *
     * @return the path token
     */
    public @Nonnull String getPathToken()
    {
        return pathToken;
    }

    /**
     * Adds a child handler for the path element below this one.
     *
     * @param handler the child handler
     */
    protected void registerRequestHandler( @Nonnull RequestHandler<?, ?> handler )
    {
        // Registering the same token twice keeps only the later handler.
        requestHandlers.put( handler.getPathToken(), handler );
    }

    /**
     * Returns the child handler for a path element below this one.
     *
     * @param pathToken the path element
     * @return the child handler or null
     */
    public @Nullable RequestHandler<?, ?> getRequestHandler( @Nonnull String pathToken )
    {
        // Exact lookup only; returns null for an unknown element.
        return requestHandlers.get( pathToken );
    }

    /**
     * Returns the key of the help page that describes this handler.
     *
     * @return the help page key
     */
    public abstract String getHelpPageKey();

    /**
     * Tells whether this handler answers a request whose path goes on below its path token, instead of a child handler.
     *
     * @param httpServletRequest the request
     * @param restPathElements the path elements after this handler's path token
     * @return TRUE if this handler answers the request itself; else the rest of the path selects the child handlers
     */
    public @Nullable Boolean coreServletHasToHandleRequest( HttpServletRequest httpServletRequest, List<String> restPathElements )
    {
        // Null acts like FALSE, because the servlet stops the walk only on Boolean.TRUE.
        return null;
    }

    /**
     * Handles a request.
     *
     * @param httpServletRequest the request
     * @param httpServletResponse the response
     * @param input the input, null for Void
     * @param pretty true if the client asked for indented JSON (parameter "pretty")
     * @return the result to write as JSON, or null if the response is written already
     * @throws IOException if reading the request or writing the response fails
     */
    public abstract O handle( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, @Nullable I input, boolean pretty ) throws IOException;

    /**
     * Called by the Web API servlet with the value of the path token that the handler needs.
     *
     * @param httpServletRequest the request
     * @param httpServletResponse the response
     * @param input the input, null for Void
     * @param pathToken the value of the path token for the handlers that take one; ignored here
     * @param pretty true if the client asked for indented JSON
     * @return the result to write as JSON, or null if the response is written already
     * @throws IOException if reading the request or writing the response fails
     */
    public O handleRequest( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, @Nullable I input, @Nullable Object pathToken, boolean pretty ) throws IOException
    {
        // The path value is dropped here; subclasses that need it extend WithParentPathToken.
        return handle( httpServletRequest, httpServletResponse, input, pretty );
    }

    /**
     * A handler below another handler that receives the value of its parent's path token, for example the GUID of the
     * path element above it.
     *
     * @param <I> the type of the input
     * @param <O> the type of the result
     * @param <P> the type of the parent's path token value
     */
    public abstract static class WithParentPathToken<I, O, P> extends RequestHandler<I, O>
    {
        /**
         * Creates a handler.
         *
         * @param pathToken the path element that this handler serves
         */
        public WithParentPathToken( @Nonnull String pathToken )
        {
            super( pathToken );
        }

        /**
         * Handles a request.
         *
         * @param httpServletRequest the request
         * @param httpServletResponse the response
         * @param input the input, null for Void
         * @param parentPathToken the value of the parent's path token
         * @param pretty true if the client asked for indented JSON
         * @return the result to write as JSON, or null if the response is written already
         * @throws IOException if reading the request or writing the response fails
         */
        public abstract O handle( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, @Nullable I input, @Nullable P parentPathToken, boolean pretty ) throws IOException;

        /**
         * Bridges the base signature for callers without a path value; they reach the
         * five-argument handle with a null parent value.
         */
        @Override
        public O handle( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, @Nullable I input, boolean pretty ) throws IOException
        {
            return handle( httpServletRequest, httpServletResponse, input, null, pretty );
        }

        @SuppressWarnings( "unchecked" )
        @Override
        public O handleRequest( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, @Nullable I input, @Nullable Object pathToken, boolean pretty ) throws IOException
        {
            // The cast is unchecked because of erasure, so it tests nothing at this point. The
            // servlet passes this handler's own GUID when it is a GUID handler. Otherwise it
            // passes the parent's value: a GUID or a String as set in its loop, or null for a
            // handler directly below the extension.
            return handle( httpServletRequest, httpServletResponse, input, (P)pathToken, pretty );
        }
    }
}
