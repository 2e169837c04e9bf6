/*
 * Tracks the live HTTP sessions in a static concurrent set and passes session events on to every
 * HttpSessionListener registered with the DynamicExtensionManager. A session is added before the
 * listeners hear of its creation and removed only after they have handled its destruction, so
 * getActiveSessions includes it during both callbacks.
 */
package com.inet.http;

import com.inet.logging.LogManager;
import com.inet.plugin.DynamicExtensionManager;

import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * The session listener of the web server. It keeps the active sessions and passes the events on to the
 * {@link HttpSessionListener} extensions of the plugins.
 */
public class ExpandableHttpSessionListener implements HttpSessionListener
{
    private static final Set<HttpSession> SESSIONS = ConcurrentHashMap.newKeySet();

    /**
     * Get all sessions that are created and not destroyed.
     *
     * @return a read only view of the active sessions
     */
    public static @Nonnull Collection<HttpSession> getActiveSessions()
    {
        // A view, not a copy: it shows later adds and removes, and iterating it while sessions
        // change doesn't throw.
        return Collections.unmodifiableSet( SESSIONS );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sessionCreated( HttpSessionEvent se )
    {
        SESSIONS.add( se.getSession() );
        for( HttpSessionListener listener : DynamicExtensionManager.getInstance().get( HttpSessionListener.class ) )
        {
            try
            {
                listener.sessionCreated( se );
            }
            catch( Throwable th )
            {
                // A failing listener is logged and skipped, so the remaining listeners still run.
                LogManager.getApplicationLogger().error( th );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sessionDestroyed( HttpSessionEvent se )
    {
        try
        {
            for( HttpSessionListener listener : DynamicExtensionManager.getInstance().get( HttpSessionListener.class ) )
            {
                try
                {
                    listener.sessionDestroyed( se );
                }
                catch( Throwable th )
                {
                    LogManager.getApplicationLogger().error( th );
                }
            }
        }
        finally
        {
            // In finally, so the session leaves the set even if fetching or calling the listeners
            // fails.
            SESSIONS.remove( se.getSession() );
        }
    }
}
