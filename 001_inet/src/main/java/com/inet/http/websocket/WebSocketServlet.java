/*
 * Connects HTTP requests to the event handler. As a request listener it runs on every request, but
 * acts only on paths under the handler path or its "/public" variant. For those it stores locale,
 * time zone, addresses, user agent and base URL in the HTTP session, where the event handler reads
 * them for logging. service implements the long-polling fallback for URLs of the form
 * pollingID/event: it returns queued events, or creates a connection, handles a posted event and
 * then returns the queue. requestDestroyed clears the session state bound to the thread.
 */
package com.inet.http.websocket;

import com.inet.authentication.base.LoginManager;
import com.inet.http.ExpandableServletRequestListener;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.http.servlet.NopHttpServletResponse;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.io.UTF8StreamReader;
import com.inet.lib.json.EncodedWriter;
import com.inet.lib.json.Json;
import com.inet.lib.util.LocaleUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.shared.servlet.ServletUtils;
import com.inet.thread.SessionLocal;

import jakarta.servlet.Filter;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequestEvent;
import jakarta.servlet.ServletRequestListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Servlet to send an receive WebSocket events and pull them.<br>
 * Pulls from server an post to server requires a JSON with defined data.<br>
 *
 * For processing requests used the {@link WebSocketEventHandler}
 *
 */
public class WebSocketServlet implements PluginServlet, ServletRequestListener
{

    public static final String REMOTE_ADDR = "RemoteAddr";

    public static final String CLIENT_ADDR = "ClientAddr";

    public static final String WS_CONNECTION_BASE_URL = "WSConnectionBaseURL";

    public static final String USER_AGENT = "user-agent";

    public static final String CURRENT_LOCALE = "currentlocale";

    public static final Logger LOGGER = LogManager.getLogger( "Webserver" );

    /**
     * Taken once when the class loads. A client that sees a different X-Server-Start value can
     * tell the server restarted.
     */
    private static final long startTimeMillis = System.currentTimeMillis();

    /**
     * The instance of this Servlet.
     */
    public static final WebSocketServlet INSTANCE = new WebSocketServlet( WebSocketEventHandler.getInstance() );

    protected WebSocketEventHandler eventHandler;

    /**
     * -1 until the first request. It is then computed once from that request and reused for all
     * later ones.
     */
    private int contextPathLength = -1;

    /**
     * Create servlet for WebsocketEventHandler
     *
     * @param eventHandler events of this servlets
     */
    WebSocketServlet( WebSocketEventHandler eventHandler )
    {
        this.eventHandler = eventHandler;
    }

    /**
     * Registers this servlet and its extensions at the plugin manager.
     *
     * @param spm the plugin manager
     */
    public void register( ServerPluginManager spm )
    {
        DynamicExtensionManager.getInstance().register( Filter.class, ExpandableServletRequestListener.BLOCK_FILTER );
        spm.register( PluginServlet.class, this );
        spm.register( ServletRequestListener.class, this );
        // Registers the built-in ping event as a WebSocketEvent extension, so findEvent can
        // resolve it.
        spm.register( WebSocketEvent.class, new PingEvent() );
    }

    @Override
    public void init( ServletConfig config ) throws ServletException
    {
    }

    @Override
    @SuppressFBWarnings(value="TRUST_BOUNDARY_VIOLATION", justification="data was validated for saving")
    public void requestInitialized( ServletRequestEvent sre )
    {
        final HttpServletRequest request = (HttpServletRequest)sre.getServletRequest();
        if( contextPathLength < 0 )
        {
            contextPathLength = ServletUtils.getContextPathLength( request );
        }
        // Strips the context path. With context "/app" (length 4), the URI "/app/websocket/x"
        // gives "/websocket/x".
        final String pathInfo = request.getRequestURI().substring( contextPathLength );
        if( !pathInfo.startsWith( getPathSpec() ) && !pathInfo.startsWith( "/public" + getPathSpec() ) )
        {
            return;
        }

        // getSession() creates a session when none exists, so the attributes below always have a
        // place to go.
        HttpSession session = request.getSession();
        String localeName = request.getParameter( CURRENT_LOCALE );
        Locale currentLocale = null;
        // A missing or empty parameter, or one LocaleUtils cannot map, falls back to the locale
        // derived from the request.
        if( localeName != null && !localeName.isEmpty() )
        {
            currentLocale = LocaleUtils.valueOf( localeName );
        }
        if( currentLocale != null )
        {
            ClientLocale.setThreadLocale( currentLocale );
        }
        else
        {
            ClientLocale.setThreadLocale( request );
        }
        session.setAttribute( Locale.class.getName(), ClientLocale.getThreadLocale() );
        // The time zone is stored only when a header or parameter supplies it. Otherwise the value
        // stored earlier in the session stays.
        if( request.getHeader( "timezone" ) != null || !StringFunctions.isEmpty( request.getParameter( "timezone" ) ) )
        {
            ClientTimezone.setTimeZone( request );
            session.setAttribute( TimeZone.class.getName(), ClientTimezone.getTimeZone() );
        }
        // REMOTE_ADDR and USER_AGENT are read back by the event handler for its access-log lines.
        session.setAttribute( REMOTE_ADDR, request.getRemoteAddr() );

        InetAddress clientAddress = SessionStore.getClientAddress( request );
        session.setAttribute( CLIENT_ADDR, clientAddress.getHostAddress() );
        session.setAttribute( USER_AGENT, request.getHeader( USER_AGENT ) );

        ProxyHttpServletRequest proxyRequest = ProxyHttpServletRequest.wrapRequestIfNeeded( request );
        // The base URL is the server and port string plus the context path and a trailing slash.
        session.setAttribute( WS_CONNECTION_BASE_URL,
                              ProxyHttpServletRequest.getHttpServerPort( proxyRequest ) + proxyRequest.getContextPath() + "/" );

        // A no-op response is passed, so login initialization cannot write to the real response.
        LoginManager.initHttpRequest( request, new NopHttpServletResponse() );
    }

    @Override
    public void requestDestroyed( ServletRequestEvent sre )
    {
        // Clears state bound to the thread after every request, so the next request on the thread
        // does not inherit it.
        SessionStore.reset();
        SessionLocal.allRemoveThreadFromSession();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.http.PluginServlet#getPathSpec()
     */
    @Override
    public @Nonnull String getPathSpec()
    {
        return eventHandler.getPath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy()
    {
    }

    @Override
    @SuppressFBWarnings(value="TRUST_BOUNDARY_VIOLATION", justification="data was validated for saving")
    public void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
        ClientLocale.setThreadLocale( req );
        ClientTimezone.setTimeZone( req );
        req.getSession().setAttribute( Locale.class.getName(), ClientLocale.getThreadLocale() );
        req.getSession().setAttribute( TimeZone.class.getName(), ClientTimezone.getTimeZone() );

        // Inform the client of the servlets start time to detect restarts on the server
        resp.setHeader( "X-Server-Start", String.valueOf( startTimeMillis ) );

        String pathInfo = req.getPathInfo();
        if( pathInfo != null )
        {
            // Only one leading slash is removed. "/abc/polling_getevents" splits into ["abc",
            // "polling_getevents"]. Any other segment count writes no body.
            if( pathInfo.indexOf( '/' ) == 0 )
            {
                pathInfo = pathInfo.substring( 1 );
            }
            // URL: 'path'/pollingID/event
            String[] pathObjects = pathInfo.split( "/" );
            if( pathObjects.length == 2 )
            {
                String pollingID = pathObjects[0];
                String event = pathObjects[1];
                WebsocketConnection con = eventHandler.getConnection( pollingID );
                switch( event )
                {
                    case "polling_getevents":
                        // Works with a null connection too, in which case the client receives
                        // "connection.offline".
                        writePollingEvents( req, resp, con );
                        return;
                    case "polling_sendevent":
                        if( con == null )
                        {
                            // An unknown polling ID gets a new connection bound to this request's
                            // session, registered before the event is handled.
                            con = new WebsocketConnection( req.getSession( true ), pollingID );
                            eventHandler.connectionOpened( pollingID, con );
                        }
                        // A posted event is handled only when the connection's session equals the
                        // request's. Otherwise the body is ignored, and the response holds no
                        // queued events either.
                        if( isSessionMatching( con, req ) )
                        {
                            eventHandler.handleEvent( new UTF8StreamReader( req.getInputStream() ), con );
                        }
                        writePollingEvents( req, resp, con );
                        return;
                    default:
                        // The event name comes from the URL, so it is escaped before it goes into
                        // the HTML.
                        String htmlEvent = escapeHtml( event );
                        String htmlError = "<html><head><title>No handler for event '" + htmlEvent
                            + "'</title></head>\n" + "<body><h1>500 No handler for event '" + htmlEvent
                            + "'</h1></body></html>";
                        // Setting the type or status after the response is committed throws
                        // IllegalStateException. The body is still written.
                        try
                        {
                            resp.setContentType( "text/html" );
                            resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
                        }
                        catch( IllegalStateException e )
                        { // isCommited
                            // ignore
                        }
                        OutputStream output = resp.getOutputStream();
                        output.write( htmlError.getBytes( StandardCharsets.UTF_8 ) );
                        break;
                }
            }
        }
    }

    /**
     * @param req is the current HttpServletRequest
     * @param resp is the current HttpServletResponse to write the answer
     * @param con is the current WebsocketConnection to get the events
     * @throws IOException if any data access failed
     */
    private void writePollingEvents( HttpServletRequest req, HttpServletResponse resp,
                                     @Nullable WebsocketConnection con ) throws IOException
    {
        resp.setContentType( "application/binary-json" );
        ArrayList<WebSocketEventData> arrayList = new ArrayList<>();
        if( con != null )
        {
            ArrayList<WebSocketEventData> pos = con.touchPollTime();
            // The queue is drained only for the owning session. Copying and clearing happen under
            // the list's lock, so an event is not handed out twice.
            if( pos != null && !pos.isEmpty() && isSessionMatching( con, req ) )
            {
                synchronized( pos )
                {
                    arrayList.addAll( pos );
                    pos.clear();
                }
            }
        }
        else
        {
            // An unknown polling ID yields a single "connection.offline" event.
            arrayList.add( new WebSocketEventData( "connection.offline", null ) );
        }
        EncodedWriter writer = new EncodedWriter( resp.getOutputStream() );
        Json json = new Json();
        json.toJson( new WebSocketEventDataList( arrayList ), writer );
    }

    /**
     * Encode a text for the use as HTML content.
     *
     * @param text the plain text
     * @return the HTML encoded text
     */
    private static String escapeHtml( String text )
    {
        // The extra 16 chars leave room for a few entity expansions before the builder must grow.
        StringBuilder builder = new StringBuilder( text.length() + 16 );
        for( int i = 0; i < text.length(); i++ )
        {
            char ch = text.charAt( i );
            switch( ch )
            {
                case '<':
                    builder.append( "&lt;" );
                    break;
                case '>':
                    builder.append( "&gt;" );
                    break;
                case '&':
                    builder.append( "&amp;" );
                    break;
                case '"':
                    builder.append( "&quot;" );
                    break;
                case '\'':
                    builder.append( "&#39;" );
                    break;
                default:
                    builder.append( ch );
            }
        }
        return builder.toString();
    }

    private boolean isSessionMatching( WebsocketConnection con, HttpServletRequest req )
    {
        if( con == null )
        {
            return false;
        }
        // getSession(false) never creates a session. A connection with no active session matches a
        // request that has none, because two nulls count as equal.
        return Objects.equals( con.getActiveHttpSession(), req.getSession( false ) );
    }
}
