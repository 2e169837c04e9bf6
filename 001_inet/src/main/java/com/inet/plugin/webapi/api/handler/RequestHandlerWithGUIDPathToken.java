/*
 * Marks the handlers whose own path element is parsed as a GUID; WebAPIServlet recognises them
 * with instanceof and passes that GUID into the parent-token parameter of handle.
 */
package com.inet.plugin.webapi.api.handler;

import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 * A handler whose path element is a GUID, for example the id of an object. It is set as the generic handler of an
 * extension; the Web API servlet hands it the GUID of its path element, and its children get the same GUID as their
 * parent path token.
 *
 * @param <I> the type of the input
 * @param <O> the type of the result
 */
public abstract class RequestHandlerWithGUIDPathToken<I, O> extends RequestHandler.WithParentPathToken<I, O, GUID>
{
    /**
     * Creates a handler.
     *
     * @param pathTokenName the name of the GUID in the path, for example "datasource"
     */
    public RequestHandlerWithGUIDPathToken( @Nonnull String pathTokenName )
    {
        // The name also becomes the path token returned by getPathToken.
        super( pathTokenName );
    }
}
