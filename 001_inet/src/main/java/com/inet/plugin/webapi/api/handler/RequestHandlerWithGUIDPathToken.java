package com.inet.plugin.webapi.api.handler;

import com.inet.id.GUID;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A handler whose path element is a GUID, for example the id of an object. It is set as the generic handler of an
 * extension; the Web API servlet hands it the GUID of its path element, and its children get the same GUID as their
 * parent path token.
 *
 * @param <I> the type of the input
 * @param <O> the type of the result
 */
public abstract class RequestHandlerWithGUIDPathToken<I, O> extends RequestHandler<I, O>
{
    /**
     * Creates a handler.
     *
     * @param pathTokenName the name of the GUID in the path, for example "datasource"
     */
    public RequestHandlerWithGUIDPathToken( @Nonnull String pathTokenName )
    {
        super( pathTokenName );
    }

    /**
     * Handles a request.
     *
     * @param httpServletRequest the request
     * @param httpServletResponse the response
     * @param input the input, null for Void
     * @param guid the GUID of the path element
     * @param pretty true if the client asked for indented JSON
     * @return the result to write as JSON, or null if the response is written already
     * @throws IOException if reading the request or writing the response fails
     */
    public abstract O handle( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, @Nullable I input, @Nullable GUID guid, boolean pretty ) throws IOException;

    @Override
    public O handle( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, @Nullable I input, boolean pretty ) throws IOException
    {
        return handle( httpServletRequest, httpServletResponse, input, null, pretty );
    }

    @Override
    public O handleRequest( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, @Nullable I input, @Nullable Object pathToken, boolean pretty ) throws IOException
    {
        return handle( httpServletRequest, httpServletResponse, input, (GUID)pathToken, pretty );
    }
}
