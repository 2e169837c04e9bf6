/*
 * Keeps a registry of open connections keyed by polling ID, routes incoming messages to the
 * WebSocketEvent handler registered for their event name, and pushes server-side events to one
 * connection or to every connection of a user. Incoming text or binary messages are parsed,
 * findEvent resolves the handler from plugin extensions, and dispatchEvent runs it and turns
 * access-denied errors into client events. Outgoing events first get a user account scope from the
 * login processor of the connection's HTTP session. invokeWithContext then applies the
 * connection's locale and time zone, runs the factory, sends the result and restores the thread
 * state. connectionOpened and connectionClosed keep the map current and notify the listeners. The
 * nested type resolver lets the JSON parser decode the data field as the type the matching handler
 * expects.
 */
package com.inet.http.websocket;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.error.BaseErrorCode;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.id.GUID;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonTypeResolver;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

import jakarta.servlet.http.HttpSession;
import jakarta.websocket.Session;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * Main class to send an receive events and event handler. The event handlers are registered
 * as {@link WebSocketEvent} extensions.<br>
 *
 * Retrieve the handler instance by {@link #getInstance()}.
 *
 */
public class WebSocketEventHandler {

    /**
     * Default path of the websocket handler.
     */
    public static final String PATH = "/websocket";

    /**
     * Shared instance, created with PATH on the first call to getInstance.
     */
    private static WebSocketEventHandler instance;

    private String path;

    /**
     * Event name to handler map. It stays null until findEvent first builds it, and is then never
     * rebuilt.
     */
    private Map<String, WebSocketEvent<?>> eventsByName;

    /**
     * Polling ID to connection. A ConcurrentHashMap, so lookups and iteration over values() do not
     * fail while connections are added or removed.
     */
    private Map<String, WebsocketConnection> connections = new ConcurrentHashMap<>();

    /**
     * Bound to this handler so it can look up the handler for an event while the JSON parser types
     * the data field.
     */
    private EventDataTypeResolver typeResolver;

    /**
     * Replaced as a whole by addConnectionListener and never changed in place, so a loop over it
     * always walks a complete array.
     */
    private WebSocketConnectionListener[] connectionListeners = new WebSocketConnectionListener[0];

    /**
     * Create a websocket event handler with a specific path.
     *
     * @param path of this handler
     */
    public WebSocketEventHandler( @Nonnull String path )
    {
        this.path = path;
        typeResolver = new EventDataTypeResolver( this );
    }

    /**
     * Get the current instance of a WebsocketEventHandler
     *
     * @return instance
     */
    public static @Nonnull WebSocketEventHandler getInstance()
    {
        // The field is read once into a local. The second check inside the lock stops two racing
        // threads from each creating an instance.
        WebSocketEventHandler inst = instance;
        if( inst == null )
        {
            synchronized( WebSocketEventHandler.class )
            {
                inst = instance;
                if( inst == null )
                {
                    inst = new WebSocketEventHandler( PATH );
                    instance = inst;
                }
            }
        }
        return inst;
    }

    /**
     * Send an event to the client.
     *
     * @param pollingID this event should send to
     * @param eventFactory a supplied {@link WebSocketEventData}
     */
    public void sendEvent( String pollingID, @Nonnull Supplier<WebSocketEventData> eventFactory )
    {
        // An unknown polling ID drops the event without calling the factory.
        WebsocketConnection con = connections.get( pollingID );
        if( con == null )
        {
            return;
        }

        HttpSession activeHttpSession = con.getActiveHttpSession();
        // A connection without an active HTTP session is treated as gone: listeners are told, it
        // is removed from the map and closed.
        if( activeHttpSession == null )
        {
            connectionClosed( pollingID, con );
            return;
        }

        // get/set current user account
        LoginProcessor loginProcessor = LoginManager.getLoginProcessor( activeHttpSession );
        // Without a login processor the scope still runs, with a null account ID.
        GUID userAccountID = loginProcessor != null ? loginProcessor.getUserAccountID() : null;
        // try-with-resources closes the scope after the send, even if the factory or the send
        // throws.
        try (final UserAccountScope scopedAccount = new UserAccountScope( userAccountID, loginProcessor ))
        {
            invokeWithContext( con, eventFactory );
        }
    }

    /**
     * Invoke the event factory to create the event and send it via the given connection.
     *
     * @param con the connection to send the event
     * @param eventFactory the event factory
     */
    private static void invokeWithContext( @Nonnull WebsocketConnection con,
                                           @Nonnull Supplier<WebSocketEventData> eventFactory )
    {
        // save Locale and TimeZone to restore thread state after websocket connection ran
        Locale oldLocale = ClientLocale.getThreadLocale();
        TimeZone oldTimezone = ClientTimezone.getTimeZone();

        try
        {
            // The factory runs after these calls, so it sees the connection's settings. The
            // finally block restores the saved thread values even if the factory or the send
            // throws.
            con.setSessionLocale();
            con.setSessionTimeZone();

            WebSocketEventData eventData = eventFactory.get();
            // A factory may return null to send nothing. The finally block still restores the
            // thread state.
            if( eventData == null )
            {
                return;
            }
            con.sendEvent( eventData.getEvent(), eventData.getData() );
        }
        finally
        {
            ClientLocale.setThreadLocale( oldLocale );
            ClientTimezone.setTimeZone( oldTimezone );
        }
    }

    /**
     * Send an event to all (maybe different) websockets to the client from specific user.
     *
     * @param userAccountId the user id to identify the websocket to send
     * @param eventFactory a supplied {@link WebSocketEventData}
     */
    public void sendEvent( GUID userAccountId, Supplier<WebSocketEventData> eventFactory )
    {
        // The list is a snapshot. Each entry is checked again below, because its session may have
        // ended since.
        List<WebsocketConnection> userConnections = getConnectionsForUser( userAccountId );
        for( WebsocketConnection con : userConnections )
        {
            HttpSession activeHttpSession = con.getActiveHttpSession();
            if( activeHttpSession == null )
            {
                connectionClosed( con.getPollingID(), con );
                continue;
            }
            LoginProcessor loginProcessor = LoginManager.getLoginProcessor( activeHttpSession );
            // Unlike the single-connection sendEvent, a connection without a login processor is
            // skipped rather than served with a null account.
            if( loginProcessor == null )
            {
                continue;
            }
            // The scope uses the requested account ID, which getConnectionsForUser has already
            // matched against this processor.
            try (final UserAccountScope scopedAccount = new UserAccountScope( userAccountId, loginProcessor ))
            {
                invokeWithContext( con, eventFactory );
            }
        }
    }

    /**
     * Get all connections for specific user
     *
     * @param userAccountGuid GUID of the desired user
     * @return list of websocket connections for the user
     */
    public @Nonnull List<WebsocketConnection> getConnectionsForUser( @Nonnull GUID userAccountGuid )
    {
        List<WebsocketConnection> result = new ArrayList<>();
        // Iterates a HashSet copy of the values, so one connection object stored under two polling
        // IDs is visited only once.
        for( WebsocketConnection pollingCon : new HashSet<>( connections.values() ) )
        {
            HttpSession activeHttpSession = pollingCon.getActiveHttpSession();
            if( activeHttpSession == null )
            {
                continue;
            }
            // get/set current user account
            LoginProcessor loginProcessor = LoginManager.getLoginProcessor( activeHttpSession );
            if( loginProcessor == null )
            {
                continue;
            }
            GUID userAccountID = loginProcessor.getUserAccountID();
            // Logins without an account ID never match, so anonymous connections are never
            // returned.
            if( ( userAccountID != null ) && userAccountID.equals( userAccountGuid ) )
            {
                result.add( pollingCon );
            }
        }
        return result;
    }

    /**
     * Get all user with active connections.
     *
     * @return a set of all user if that have at least one websocket active
     */
    public @Nonnull Set<GUID> getAllConnectedUserIDs()
    {
        Set<GUID> uids = new HashSet<>();
        // Iterates the live, weakly consistent view directly. Connections added or removed
        // meanwhile may or may not be seen.
        for( WebsocketConnection connection : connections.values() )
        {
            HttpSession httpSession = connection.getActiveHttpSession();
            if( httpSession == null )
            {
                continue;
            }

            LoginProcessor loginProcessor = LoginManager.getLoginProcessor( httpSession );
            if( loginProcessor == null )
            {
                continue;
            }

            GUID userAccountId = loginProcessor.getUserAccountID();
            if( userAccountId == null )
            {
                continue;
            }
            // The set collapses a user with several connections into a single entry.
            uids.add( userAccountId );
        }
        return uids;
    }

    /**
     * Get the path of the servlet.
     *
     * @return the path
     */
    public @Nonnull String getPath()
    {
        return path;
    }

    /**
     * Find the registered {@link WebSocketEvent} for name
     *
     * @param eventName the name
     * @return an event for that name or <code>null</code>
     */
    private WebSocketEvent<?> findEvent( String eventName )
    {
        // The map is filled from every registered WebSocketEvent extension on the first lookup. It
        // is built in a local and assigned only when complete, so callers never see a partial map.
        // If two handlers share a name, the later one in iteration order wins.
        if( eventsByName == null )
        {
            Map<String, WebSocketEvent<?>> eventsByName = new ConcurrentHashMap<>();
            for( WebSocketEvent<?> event : ServerPluginManager.getInstance().get( WebSocketEvent.class ) )
            {
                eventsByName.put( event.getEventName(), event );
            }
            this.eventsByName = eventsByName;
        }
        // Returns null when no handler has this name.
        return eventsByName.get( eventName );
    }

    /**
     * Interpret a JSON message as event with data.<br>
     * JSON format: { event: eventname, data: eventdata}
     *
     * @param in the input reader
     * @param con the connection the event is send via
     * @throws IOException see {@link Reader#read()}
     */
    public void handleEvent( Reader in, WebsocketConnection con ) throws IOException
    {
        // A null reader is ignored and nothing is sent back.
        if( in != null )
        {
            String eventName = null;
            try( EncodedReader reader = new EncodedReader( in ) )
            {
                Json json = new Json();
                // The resolver reads the event name already set on the object when it types the
                // data field. If no handler is found yet, default typing applies.
                WebSocketEventData header = json.fromJson( reader, WebSocketEventData.class, typeResolver );
                eventName = header.getEvent();
                // Writes an access-log style line only when info logging is on, and only when a
                // session is available.
                if( WebSocketServlet.LOGGER.isInfo() )
                {
                    Session session = con == null ? null : con.getSession();
                    URI uri;
                    if( session != null )
                    {
                        uri = session.getRequestURI();
                        HttpSession httpSession = con.getActiveHttpSession();
                        String logLine = ( httpSession == null ? null : httpSession.getAttribute( WebSocketServlet.REMOTE_ADDR ) ) + " \"WSIN "
                            + eventName + "@" + uri.getPath() + " " + uri.getScheme().toUpperCase() + "/"
                            + con.getSession().getProtocolVersion() + "\" -1 -1 \"" + con.getPollingID() + "\" \""
                            + ( httpSession == null ? null : httpSession.getAttribute( WebSocketServlet.USER_AGENT ) ) + "\"";
                        WebSocketServlet.LOGGER.info( logLine );
                    }
                }

                WebSocketEvent<?> event = findEvent( eventName );
                // An unknown event logs the known names at error level. The exception is then
                // caught below and reported to the client as an error event.
                if( event == null )
                {
                    WebSocketServlet.LOGGER.error(
                                  "Available event handlers: "
                                  + ( eventsByName == null ? "null" : eventsByName.keySet() ) );
                    throw new IllegalArgumentException(
                                                        "No event handler found for websocket event '" + eventName
                                                            + "'." );
                }
                dispatchEvent( con, event, header.getData() );
            }
            catch( Throwable e )
            {
                // Outside debug mode, failures go only to the debug log. In debug mode they are
                // logged as errors together with the event name.
                if( !ServerPluginManager.DEBUG )
                {
                    WebSocketServlet.LOGGER.debug( e );
                }
                else
                {
                    if( eventName != null )
                    {
                        WebSocketServlet.LOGGER.error( "Error handling event '" + eventName + "'" );
                    }
                    WebSocketServlet.LOGGER.error( e );
                }

                if( con != null )
                {
                    // The client gets a user-friendly message as an "error" event. An IOException
                    // from this send leaves the method.
                    con.sendEvent( "error", StringFunctions.getUserFriendlyErrorMessage( e ) );
                }
            }
        }
    }

    /**
     * Interpret a binary JSON message as event with data.<br>
     * First line is the event name follow by a newline and the data in following lines as JSON.<br>
     *
     * @param in InputStream with the data
     * @param con WebsocketConnection
     * @throws IOException on any data access error
     */
    @SuppressWarnings( { "unchecked" })
    public void handleEvent( InputStream in, WebsocketConnection con ) throws IOException
    {
        // Collected one byte at a time, with each byte cast to a char. For the bytes "ping\n{}"
        // the name is "ping" and the data starts at "{".
        final StringBuilder eventName = new StringBuilder();
        // The stream is registered on the connection while the event is handled. The finally block
        // always removes it again.
        con.addCloseable( in );
        try
        {
            for( ;; )
            {
                int character = in.read();
                switch( character )
                {
                    case -1:
                        // The stream ended before a newline. The partial name goes into the
                        // EOFException, which the catch below reports.
                        throw new EOFException( eventName.toString() );
                    case '\n':
                    {
                        if( WebSocketServlet.LOGGER.isInfo() )
                        {
                            URI uri = con.getSession().getRequestURI();
                            HttpSession httpSession = con.getActiveHttpSession();
                            String logLine = ( httpSession == null ? null : httpSession.getAttribute( WebSocketServlet.REMOTE_ADDR ) ) + " \"WSIN "
                                + eventName + "@" + uri.getPath() + " " + uri.getScheme().toUpperCase() + "/"
                                + con.getSession().getProtocolVersion() + "\" -1 -1 \"" + con.getPollingID() + "\" \""
                                + ( httpSession == null ? null : httpSession.getAttribute( WebSocketServlet.USER_AGENT ) ) + "\"";
                            WebSocketServlet.LOGGER.info( logLine );
                        }

                        WebSocketEvent<?> event = findEvent( eventName.toString() );
                        if( event == null )
                        {
                            // The message for an unknown name depends on IS_SERVLET_API.
                            if( ServerPluginManager.IS_SERVLET_API )
                            {
                                throw new IllegalArgumentException(
                                                                    "No event handler found for websocket event '"
                                                                        + eventName + "'." );
                            }
                            throw new IllegalArgumentException( "WebSocket API is missing" );
                        }

                        Type inputType = event.getInputType();
                        Object data;
                        // A handler that wants an InputStream gets the raw stream positioned just
                        // after the newline. It is read during dispatch, before the finally
                        // removes it.
                        if( inputType == InputStream.class )
                        {
                            data = in;
                        }
                        else if( inputType == Void.class )
                        {
                            // Void handlers get no payload, and the rest of the stream is left
                            // unread.
                            data = null;
                        }
                        else
                        {
                            FastBufferedInputStream buffIn = new FastBufferedInputStream( in );
                            try( EncodedReader reader = new EncodedReader( buffIn ) )
                            {
                                Json json = new Json();
                                data = json.fromJson( reader, inputType );
                                // Debug-only check: bytes left after the JSON value are read out
                                // and logged along with the request URI and event name.
                                if( ServerPluginManager.DEBUG && buffIn.available() > 0 )
                                {
                                    LogManager.getApplicationLogger().error( con.getSession().getRequestURI() + " - "
                                        + eventName.toString() );
                                    StringBuilder whole = new StringBuilder();
                                    for( ;; )
                                    {
                                        int value = reader.read();
                                        if( value < 0 )
                                        {
                                            break;
                                        }
                                        whole.append( (char)value );
                                    }
                                    LogManager.getApplicationLogger().error( buffIn.available() + " " + whole.length()
                                        + " " + whole );
                                }
                            }
                        }
                        // The cast is unchecked. dispatchEvent converts the data through
                        // getPayload.
                        dispatchEvent( con, (WebSocketEvent<Object>)event, data );
                        return;
                    }
                    default:
                        eventName.append( (char)character );
                        // Caps the name at 255 chars: the 256th char without a newline aborts, so
                        // a stream with no newline cannot grow the buffer without limit.
                        if( eventName.length() > 255 )
                        {
                            throw new IllegalArgumentException(
                                                                "No event handler found for websocket event '"
                                                                    + eventName + "'." );
                        }
                        break;
                }
            }
        }
        catch( Throwable e )
        {
            // Unlike the text variant, errors here are always logged at error level, whatever the
            // DEBUG setting.
            if( eventName.length() > 0 )
            {
                WebSocketServlet.LOGGER.error( "Error handling event '" + eventName + "'" );
            }
            WebSocketServlet.LOGGER.error( e );
            // An IOException from this send leaves the method after the finally has run.
            con.sendEvent( "error", StringFunctions.getUserFriendlyErrorMessage( e ) );
        }
        finally
        {
            con.removeCloseable( in );
        }
    }

    /**
     * Converts the raw data through getPayload and calls the handler. Access-denied codes for
     * missing login become "authenticationrequired", so the client can send the user to login.
     * Other denials become "error" with the exception message. All other exceptions go to the
     * caller's catch.
     */
    private <IN> void dispatchEvent( WebsocketConnection con, WebSocketEvent<IN> event, Object data )
        throws IOException
    {
        try
        {
            event.handle( this, con, event.getPayload( data ) );
        }
        catch( AccessDeniedException e )
        {
            int errorCode = e.getErrorCode();
            if( ( errorCode == BaseErrorCode.UserLoginRequired.getErrorCodeNumber() )
                || ( errorCode == BaseErrorCode.UserNotLoggedIn.getErrorCodeNumber() ) )
            {
                // this error will redirect the user to the login page
                con.sendEvent( "authenticationrequired", null );
            }
            else
            {
                con.sendEvent( "error", e.getMessage() );
            }
        }
    }

    /**
     * Get the WebsocketConnection for that polling ID if available.
     *
     * @param pollingID the string used to identify the connection
     * @return the connection or <code>null</code>
     */
    public WebsocketConnection getConnection( String pollingID )
    {
        return connections.get( pollingID );
    }

    /**
     * A new connection(polling or websocket) is opened.
     *
     * @param pollingID the id of that connection
     * @param con the connection or <code>null</code>
     */
    public void connectionOpened( @Nonnull String pollingID, WebsocketConnection con )
    {
        // The new connection replaces the old one before the old one is closed. connectionClosed
        // removes an entry only when it equals the passed connection, so the new entry stays.
        // Listeners see connectionClosed and then connectionOpened for the same ID.
        WebsocketConnection oldConnection = connections.put( pollingID, con );
        ArrayList<WebSocketEventData> pos = null;
        if( oldConnection != null )
        {
            connectionClosed( pollingID, oldConnection );
            // Takes the list returned by the old connection's touchPollTime, the same list
            // writePollingEvents drains as queued events, so they can be replayed on the new
            // connection.
            pos = oldConnection.touchPollTime();
        }

        for( WebSocketConnectionListener l : connectionListeners )
        {
            try
            {
                l.connectionOpened( pollingID );
            }
            catch( Throwable t )
            {
                WebSocketServlet.LOGGER.error( t );
            }
        }

        if( pos != null )
        {
            // Work on a shallow copy to avoid ConcurrentModificationException
            ArrayList<WebSocketEventData> pos2 = new ArrayList<>( pos );
            // The original list is cleared so the old connection cannot hand out the same events
            // again.
            pos.clear();
            for( WebSocketEventData eventData : pos2 )
            {
                con.sendEvent( eventData.getEvent(), eventData.getData() );
            }
        }
    }

    /**
     * A connection is closed. In this case the connection is removed from the connection-list and the connection is
     * closed.
     *
     * @param pollingID the id of that connection
     * @param con the connection or <code>null</code>
     */
    public void connectionClosed( @Nonnull String pollingID, WebsocketConnection con )
    {
        // Listeners are told first, even when the ID is not or no longer in the map.
        for( WebSocketConnectionListener l : connectionListeners )
        {
            try
            {
                l.connectionClosed( pollingID );
            }
            catch( Throwable t )
            {
                WebSocketServlet.LOGGER.error( t );
            }
        }

        // With no connection given, whatever is mapped under the ID is removed and closed.
        if( con == null )
        {
            con = connections.remove( pollingID );
        }
        else if( con.equals( connections.get( pollingID ) ) )
        {
            // Removes only when the mapped entry is this connection, so closing a replaced
            // connection never removes its successor.
            connections.remove( pollingID );
        }
        if( con != null )
        {
            // The passed connection is closed even when it was no longer in the map.
            con.close();
        }
    }

    /**
     * Add a WebSocketConnectionListener. The listener will be informed if a connection is opened or closed
     *
     * @param l the listener to the handler
     */
    public synchronized void addConnectionListener( WebSocketConnectionListener l )
    {
        // The method is synchronized so that concurrent additions cannot lose a listener. Readers
        // take no lock and see either the old or the new array.
        WebSocketConnectionListener[] arr = Arrays.copyOf( connectionListeners, connectionListeners.length + 1 );
        arr[connectionListeners.length] = l;
        connectionListeners = arr;
    }

    /**
     * Get all currently registered connections.
     *
     * @return a copy of all connections
     */
    public @Nonnull List<WebsocketConnection> getAllConnections()
    {
        // A snapshot copy, so callers can iterate it freely while connections change.
        return new ArrayList<>( connections.values() );
    }

    /**
     * Resolve the TypeTypes to the GenericType of the related event in {@link WebSocketEvent}
     */
    private static class EventDataTypeResolver extends JsonTypeResolver
    {

        private WebSocketEventHandler eventHandler;

        public EventDataTypeResolver( WebSocketEventHandler eventHandler )
        {
            this.eventHandler = eventHandler;
        }

        @Override
        protected Type getGenericType( Object object, Field field )
        {
            // Applies only to a field of WebSocketEventData whose name ends with "data". Other
            // fields use the default typing.
            if( ( field.getDeclaringClass() == WebSocketEventData.class ) && field.getName().endsWith( "data" ) )
            {
                String eventName = ( (WebSocketEventData)object ).getEvent();
                WebSocketEvent<?> event = eventHandler.findEvent( eventName );
                if( event != null )
                {
                    // The data is decoded straight into the handler's input type, not a generic
                    // JSON structure.
                    return event.getInputType();
                }
            }
            return super.getGenericType( object, field );
        }
    }
}
