/*
 * Passes each request start and end event on to every ServletRequestListener extension that
 * DynamicExtensionManager returns, so that a failure in one plugin neither stops the others nor
 * reaches the container. When a listener throws during requestInitialized, the throwable is logged
 * and stored as a request attribute. BLOCK_FILTER, in any filter chain that includes it, later
 * reads that attribute for the same request and writes an error page through ServletErrorHandler
 * instead of going on. Failures during requestDestroyed are only logged.
 */
package com.inet.http;

import com.inet.http.error.ServletErrorHandler;
import com.inet.logging.LogManager;
import com.inet.plugin.DynamicExtensionManager;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletRequestEvent;
import jakarta.servlet.ServletRequestListener;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * The request listener of the web server. It passes the events on to the {@link ServletRequestListener} extensions of
 * the plugins. A listener can not stop a request; if one fails, the request is marked and {@link #BLOCK_FILTER} answers
 * it with an error page instead of passing it on.
 */
public class ExpandableServletRequestListener implements ServletRequestListener
{
    /**
     * The name is prefixed with the class name so it can't clash with plugin attributes; the value
     * is the throwable of a failed listener.
     */
    private static final String BLOCKED = ExpandableServletRequestListener.class.getName() + ".blocked";

    /**
     * Filter that stops requests for which a request listener failed.
     */
    public static final Filter  BLOCK_FILTER = new Filter()
    {
        @Override
        public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException
        {
            Object error = request.getAttribute( BLOCKED );
            // A missing attribute is null and fails instanceof, so requests that were never marked
            // go on down the chain.
            if( error instanceof Throwable )
            {
                ServletErrorHandler.sendErrorPage( (HttpServletRequest)request, (HttpServletResponse)response, (Throwable)error );
                // Returning without calling the chain means no later filter or servlet sees a
                // blocked request.
                return;
            }
            chain.doFilter( request, response );
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestInitialized( ServletRequestEvent sre )
    {
        // Each listener runs in its own try block, so a throw from one still lets the rest run.
        for( ServletRequestListener listener : DynamicExtensionManager.getInstance().get( ServletRequestListener.class ) )
        {
            try
            {
                listener.requestInitialized( sre );
            }
            catch( Throwable th )
            {
                LogManager.getApplicationLogger().error( th );
                // If several listeners fail, the last throwable wins because each failure
                // overwrites the attribute.
                sre.getServletRequest().setAttribute( BLOCKED, th );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestDestroyed( ServletRequestEvent sre )
    {
        for( ServletRequestListener listener : DynamicExtensionManager.getInstance().get( ServletRequestListener.class ) )
        {
            try
            {
                listener.requestDestroyed( sre );
            }
            catch( Throwable th )
            {
                // No mark is set here: the request is ending, so the failure is only logged.
                LogManager.getApplicationLogger().error( th );
            }
        }
    }
}
