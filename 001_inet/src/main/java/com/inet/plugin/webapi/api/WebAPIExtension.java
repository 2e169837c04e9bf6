/*
 * Holds the top level of a Web API extension's handler tree: handlers keyed by their path token,
 * plus one optional fallback handler for any other element. Subclasses register handlers and
 * supply the permission, help and display data. WebAPIServlet calls getRequiredPermission, then
 * getRequestHandler with the first element after the name, before walking down the children.
 */
package com.inet.plugin.webapi.api;

import com.inet.permissions.Permission;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An extension of the Web API. The Web API servlet serves it under its name: "/api/&lt;name&gt;/&lt;token&gt;/..." The
 * first path element after the name selects the request handler with this path token; an element that matches none
 * goes to the generic request handler. Further elements select the child handlers of that handler.
 */
public abstract class WebAPIExtension implements NamedExtension
{
    /**
     * Keyed by getPathToken; registering a second handler with the same token replaces the first.
     */
    private final Map<String, RequestHandler<?, ?>> requestHandlers = new HashMap<>();

    /**
     * While null, an element that matches no token finds no handler, and the servlet answers that
     * the file does not exist.
     */
    private RequestHandler<?, ?>                     genericRequestHandler;

    /**
     * Adds a request handler for its path token.
     *
     * @param handler the handler
     */
    protected void registerRequestHandler( @Nonnull RequestHandler<?, ?> handler )
    {
        requestHandlers.put( handler.getPathToken(), handler );
    }

    /**
     * Sets the handler for the path elements that match no registered path token.
     *
     * @param handler the handler
     */
    protected void setGenericRequestHandler( @Nullable RequestHandler<?, ?> handler )
    {
        genericRequestHandler = handler;
    }

    /**
     * Returns the handler for a path element below the extension name.
     *
     * @param pathToken the path element
     * @return the handler with this path token, else the generic handler; null if there is neither
     */
    public @Nullable RequestHandler<?, ?> getRequestHandler( @Nonnull String pathToken )
    {
        RequestHandler<?, ?> handler = requestHandlers.get( pathToken );
        // An exact token wins over the fallback. Example: with "info" registered and a generic
        // handler set, "info" gets the registered handler and "1234" gets the generic one.
        return handler != null ? handler : genericRequestHandler;
    }

    /**
     * Returns the permission that the current user needs for a request.
     *
     * @param httpServletRequest the request
     * @param restPathElements the path elements after the extension name
     * @return the permission, or null if everybody may call it
     */
    public abstract @Nullable Permission getRequiredPermission( @Nullable HttpServletRequest httpServletRequest, @Nullable List<String> restPathElements );

    /**
     * Returns the key of the help page that describes this extension.
     *
     * @return the help page key
     */
    public abstract String getHelpPageKey();

    /**
     * Returns the icon of this extension.
     *
     * @return the URL of the icon or null
     */
    public abstract URL getIconURL();

    /**
     * Returns the localized name of this extension.
     *
     * @return the display name
     */
    public abstract String extensionDisplayName();

    /**
     * Returns the localized description of this extension.
     *
     * @return the description
     */
    public abstract String extensionDescription();
}
