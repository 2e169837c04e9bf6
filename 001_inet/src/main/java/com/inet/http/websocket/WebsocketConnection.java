package com.inet.http.websocket;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.EncodedWriter;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.thread.EventDispatcher;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import jakarta.servlet.http.HttpSession;
import jakarta.websocket.Session;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a websocket connection. It is a websocket or a http connection if the
 * websocket is represented by polling.
 */
public class WebsocketConnection
{
    /**
     * All connections share this pool. It has at least 8 threads, or one less than the core count
     * on larger machines (16 cores give 15 threads).
     */
    private static final ForkJoinPool pollingPool = new ForkJoinPool( Math.max( 8, Runtime.getRuntime().availableProcessors() - 1 ) );

    private Session session;

    private HttpSession httpSession;

    @Nonnull
    private final String pollingID;

    private final List<Closeable> closeables = new ArrayList<>();

    /**
     * If no websocket connection is present these events are used to emit a
     * server websocket event to the client.
     */
    private ArrayList<WebSocketEventData> queuedEvents;

    /**
     * The time of the last polling.
     */
    private long lastPollTime;

    /**
     * Sends run on the shared polling pool instead of the caller's thread, so a slow client does
     * not block the code that emits the event.
     */
    private EventDispatcher<?> eventDispatcher = new EventDispatcher<Object>( false, false, pollingPool, 5000 );

    private DefaultTimerTask timeoutTask;

    /**
     * Create a new websocket connection.
     *
     * @param session the session.
     * @param pollingID unique id for this websocket.
     */
    public WebsocketConnection( Session session, @Nonnull String pollingID )
    {
        this.session = session;
        this.pollingID = pollingID;
    }

    /**
     * Create a new polling connection.
     *
     * @param httpSession the current http session.
     * @param pollingID unique id for this connection.
     */
    public WebsocketConnection( HttpSession httpSession, @Nonnull String pollingID )
    {
        this.httpSession = httpSession;
        this.pollingID = pollingID;
        // Polling connections start with an empty queue, so a poll gets a list back rather than
        // null.
        this.queuedEvents = new ArrayList<>();
        // This sets lastPollTime before the timer first checks it. Otherwise the first check would
        // compare against 0 and close the connection at once.
        touchPollTime();
        timeoutTask = new DefaultTimerTask()
        {
            @Override
            public void runImpl() throws Throwable
            {
                // The check runs every 5 seconds, so a silent client is closed between 10 and 15
                // seconds after its last poll.
                if( lastPollTime + 10000 < System.currentTimeMillis() )
                {
                    if( WebSocketServlet.LOGGER.isInfo() )
                    {
                        WebSocketServlet.LOGGER.info(
                            "No fallback polling in the last 10 seconds. Client '" + pollingID + "' seems to be away. Closing connection." );
                    }
                    WebSocketEventHandler.getInstance().connectionClosed( pollingID, WebsocketConnection.this );
                    // This stops the task after reporting the close, so this timer reports it only
                    // once.
                    cancel();
                }
            }
        };
        // The first check runs after 5 seconds, then every 5 seconds.
        DefaultTimer.getInstance().schedule( timeoutTask, 5000, 5000 );
    }

    /**
     * The polling ID of this connection.
     *
     * @return the id
     */
    public @Nonnull String getPollingID()
    {
        return pollingID;
    }

    /**
     * Gets the session. This is is only present if the websocket connection is active. It will be <code>null</code>
     * if the websocket connection is polling.
     *
     * @return the session or <code>null</code> if the connection is using http polling.
     * @see #getHttpSession()
     */
    public Session getSession()
    {
        return session;
    }

    /**
     * Gets the http session.
     *
     * @return the httpSession if present
     */
    public HttpSession getHttpSession()
    {
        return httpSession;
    }

    /**
     * Returns the active http session. If this ist still valid. The used session is depending on the connection state of
     * the websocket. If active than {@link #getSession()}'s usersession will be asked for the HttpSession. If polling is
     * used the HttpSession is asked directly. If the session is no longer valid then <code>null</code> is returned.
     *
     * @return the active session if any and still valid.
     */
    public HttpSession getActiveHttpSession()
    {
        // A polling connection uses its own HttpSession. A websocket connection looks up the one
        // stored in its user properties under the HttpSession class name.
        HttpSession httpSession = this.httpSession;
        if( httpSession == null && session != null )
        {
            httpSession = (HttpSession)session.getUserProperties().get( HttpSession.class.getName() );
        }
        if( httpSession != null )
        {
            try
            {
                // This call only tests the session. An invalidated HttpSession throws
                // IllegalStateException here, and that is reported as null.
                httpSession.getCreationTime();
            }
            catch( IllegalStateException e )
            {
                return null;
            }
        }
        return httpSession;
    }

    /**
     * Called to indicate that a polling event come.
     *
     * @return a list of collected events or <code>null</code> if there was no events.
     */
    @Nullable
    ArrayList<WebSocketEventData> touchPollTime()
    {
        // This returns the queue itself, not a copy. It stays null for a websocket connection
        // until a send over the socket fails.
        lastPollTime = System.currentTimeMillis();
        return queuedEvents;
    }

    /**
     * Send an event to the client.
     *
     * @param event the event name
     * @param data the data
     */
    @SuppressWarnings("resource")
    public void sendEvent( final String event, final Object data )
    {
        if( WebSocketServlet.LOGGER.isInfo() )
        {
            Session session = getSession();
            if( session != null )
            {
                HttpSession sess = getActiveHttpSession();
                URI uri = session.getRequestURI();
                String message = ( sess != null ? sess.getAttribute( "RemoteAddr" ) : null ) + " \"WSOUT " + event + "@" + uri.getPath() + " "
                    + uri.getScheme().toUpperCase() + "/" + getSession().getProtocolVersion()
                    + "\" -1 -1 \"" + getPollingID() + "\" "
                    + "\"" + ( sess != null ? sess.getAttribute( "user-agent" ) : null ) + "\"";
                WebSocketServlet.LOGGER.info( message );
            }
        }
        // Serialization happens on the caller's thread, so a failure can be logged and reported
        // before anything is dispatched.
        final WebSocketEventData data2 = new WebSocketEventData( event, data );
        FastByteArrayOutputStream out = new FastByteArrayOutputStream();
        try (EncodedWriter writer = new EncodedWriter( out ))
        {
            new Json().toJson( data2, writer );
        }
        catch( IOException e )
        {
            WebSocketServlet.LOGGER.error( e );
            sendEvent( "error", StringFunctions.getUserFriendlyErrorMessage( e ) );
            return;
        }

        // The bytes are fixed here, so the dispatched task only sends them.
        final ByteBuffer buffer = ByteBuffer.wrap( out.toByteArray() );
        eventDispatcher.dispatchEvent( new Runnable()
        {

            @Override
            public void run()
            {
                // If the socket is open, the event is sent directly. If the socket is closed or
                // the send fails, the event falls through to the polling queue.
                if( WebsocketConnection.this.session != null && WebsocketConnection.this.session.isOpen() )
                {
                    try
                    {
                        WebsocketConnection.this.session.getBasicRemote().sendBinary( buffer );
                        return;
                    }
                    catch( IOException e )
                    {
                        WebSocketServlet.LOGGER.debug( e );
                    }
                }

                // The queue is created when first needed, after a websocket send has failed, so a
                // later poll can still collect the event.
                if( WebsocketConnection.this.queuedEvents == null )
                {
                    synchronized( this )
                    {
                        if( WebsocketConnection.this.queuedEvents == null )
                        {
                            WebsocketConnection.this.queuedEvents = new ArrayList<>();
                        }
                    }
                }
                // Additions lock on the list itself, so readers of the queue must lock on the same
                // list.
                synchronized( WebsocketConnection.this.queuedEvents )
                {
                    WebsocketConnection.this.queuedEvents.add( data2 );
                }
            }

            @Override
            public String toString()
            {
                // Text form: event and polling id, then login id, account id and user agent when a
                // valid session has them.
                StringBuilder sb = new StringBuilder();
                sb.append( event + " - " + pollingID );
                HttpSession session = getActiveHttpSession();
                if( session != null )
                {
                    LoginProcessor loginProcessor = LoginManager.getLoginProcessor( session );
                    if( loginProcessor != null )
                    {
                        sb.append( " - " ).append( loginProcessor.getLoginID() );
                        sb.append( " - " ).append( String.valueOf( loginProcessor.getUserAccountID() ) );
                    }
                    sb.append( " - " ).append( session.getAttribute( "user-agent" ) );
                }
                return sb.toString();
            }
        } );
    }

    /**
     * Set the location of this Websocket from the http session if present.
     */
    public void setSessionLocale()
    {
        Object locale;
        // A websocket connection takes its locale from the endpoint. A polling connection reads
        // the session attribute keyed by the Locale class name and ignores values of other types.
        if( session != null )
        {
            locale = WebSocketEndpoint.getLocaleFromSession( session );
            ClientLocale.setThreadLocale( (Locale)locale );
        }
        else if( httpSession != null )
        {
            locale = httpSession.getAttribute( Locale.class.getName() );
            if( locale instanceof Locale )
            {
                ClientLocale.setThreadLocale( (Locale)locale );
            }
        }
    }

    /**
     * Set the time zone of this Websocket from the http session if present.
     */
    public void setSessionTimeZone()
    {
        TimeZone zone;
        // Same rule as for the locale: the endpoint for websocket connections, or a TimeZone
        // session attribute for polling.
        if( session != null )
        {
            zone = WebSocketEndpoint.getTimeZoneFromSession( session );
            ClientTimezone.setTimeZone( zone );
        }
        else if( httpSession != null )
        {
            Object zone2 = httpSession.getAttribute( TimeZone.class.getName() );
            if( zone2 instanceof TimeZone )
            {
                ClientTimezone.setTimeZone( (TimeZone)zone2 );
            }
        }
    }

    /**
     * Close this instance.
     */
    void close()
    {
        // The timeout timer is stopped first so it cannot report this connection as closed again.
        if( timeoutTask != null )
        {
            timeoutTask.cancel();
        }
        if( session != null && session.isOpen() )
        {
            try
            {
                session.close();
            }
            catch( IOException e )
            {
                // just ignore it
            }
        }
        // Every closeable is closed even if an earlier one fails, because IOExceptions are
        // ignored. The list is not cleared afterwards.
        for( Closeable closeable : closeables )
        {
            try
            {
                closeable.close();
            }
            catch( IOException e )
            {
                // just ignore it
            }
        }
    }

    /**
     * Registered closeables are closed together with this connection in close().
     */
    void addCloseable( Closeable closeable )
    {
        this.closeables.add( closeable );
    }

    void removeCloseable( Closeable closeable )
    {
        this.closeables.remove( closeable );
    }
}
