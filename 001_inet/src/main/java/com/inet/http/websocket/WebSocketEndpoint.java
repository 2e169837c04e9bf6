/*
 * Handles the lifecycle of server-side WebSocket sessions and routes their messages to the
 * WebSocketEventHandler. Each callback (open, close, and every text or binary message) opens a
 * SessionScope and calls initSession. initSession closes the socket if the stored HTTP session has
 * expired; otherwise it binds the client context to the thread and returns the polling ID. onOpen
 * registers a WebsocketConnection under that ID, message handlers look it up by ID, and onClose
 * unregisters it only while it still belongs to this session.
 */
package com.inet.http.websocket;

import com.inet.authentication.base.LoginManager;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.json.FastStringReader;
import com.inet.lib.util.LocaleUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogID;
import com.inet.thread.SessionScope;

import jakarta.servlet.http.HttpSession;
import jakarta.websocket.CloseReason;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.Session;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Nullable;

/**
 * The {@link Endpoint} for server-side WebSockets.
 */
public class WebSocketEndpoint extends Endpoint {

    /**
     * Get the poll id from the session. The method will use the id that was set by the client. If there is no id
     * the query string or the session id is used.
     *
     * @param session the session
     * @return the polling ID
     */
    public static String getPollingIDFromSession(Session session) {
        if (session == null) {
            return "";
        }
        // Precedence: the first non-empty id request parameter, then the whole query string, then
        // the container's session ID. For example, id=abc&x=1 gives abc, while x=1 with no id
        // parameter gives x=1 itself.
        String pollingID = session.getQueryString();
        if (pollingID == null) {
            pollingID = session.getId();
        }
        Map<String, List<String>> requestParameterMap = session.getRequestParameterMap();
        if (requestParameterMap != null) {
            List<String> ids = requestParameterMap.get("id");
            if (ids != null && !ids.isEmpty()) {
                for (String id : ids) {
                    if (id != null && !id.isEmpty()) {
                        pollingID = id;
                        break;
                    }
                }
            }
        }
        return pollingID;
    }

    /**
     * Get the client locale from the session
     *
     * @param session the session
     * @return the locale
     */
    @SuppressWarnings("unchecked")
    public static Locale getLocaleFromSession(Session session) {
        if (session == null) {
            return ClientLocale.getThreadLocale();
        }
        // Precedence: the first non-empty currentlocale request parameter, then the Locale
        // attribute of the HTTP session, then the thread locale.
        Locale locale = null;
        Map<String, List<String>> requestParameterMap = session.getRequestParameterMap();
        if (requestParameterMap != null) {
            List<String> curLocaleList = requestParameterMap.get("currentlocale");
            if (curLocaleList != null) {
                for (String curLocale : curLocaleList) {
                    if (!StringFunctions.isEmpty(curLocale)) {
                        locale = LocaleUtils.valueOf(curLocale);
                        break;
                    }
                }
            }
        }
        if (locale == null) {
            HttpSession httpSession = (HttpSession) session.getUserProperties().get(HttpSession.class.getName());
            if (httpSession != null) {
                // Reading an attribute of an invalidated HttpSession throws IllegalStateException;
                // this is only logged at debug level, and the thread locale is used instead.
                try {
                    locale = (Locale) httpSession.getAttribute(Locale.class.getName());
                } catch (IllegalStateException e) {
                    // if the HTTPSession is closed
                    WebSocketServlet.LOGGER.debug(e);
                }
            }
            if (locale == null) {
                locale = ClientLocale.getThreadLocale();
            }
        }
        return locale;
    }

    /**
     * Get the client time zone from the session
     *
     * @param session the session
     * @return the time zone
     */
    public static TimeZone getTimeZoneFromSession(Session session) {
        if (session == null) {
            return ClientTimezone.getTimeZone();
        }
        // Unlike the locale, the time zone has no request parameter; it comes from the HTTP
        // session attribute or else from the thread.
        TimeZone timeZone = null;
        HttpSession httpSession = (HttpSession) session.getUserProperties().get(HttpSession.class.getName());
        if (httpSession != null) {
            try {
                timeZone = (TimeZone) httpSession.getAttribute(TimeZone.class.getName());
            } catch (IllegalStateException e) {
                // if the HTTPSession is closed
                WebSocketServlet.LOGGER.debug(e);
            }
        }
        if (timeZone == null) {
            timeZone = ClientTimezone.getTimeZone();
        }
        return timeZone;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClose(Session session, CloseReason closeReason) {
        WebSocketEventHandler eventHandler = WebSocketEventHandler.getInstance();

        try (SessionScope sessionScope = SessionScope.open()) {
            // A null result means initSession has already closed the socket because the HTTP
            // session expired, so there is nothing to unregister.
            String pollingID = initSession(session);
            if (pollingID == null) {
                return;
            }

            WebsocketConnection connection = eventHandler.getConnection(pollingID);
            if (connection == null) {
                return; // can happen in the middle of a connection construction
            }
            // Connections are keyed by polling ID, so a newer socket with the same ID may have
            // replaced this one; closing the old socket must not remove the new connection.
            if (session == null || !session.equals(connection.getSession())) {
                return; // this is a connection that is overwritten
            }
            // Access-log style line: remote address, then WSCLOSE with path and protocol, then the
            // close code and a fixed -1, then the polling ID and the user agent taken from the
            // HTTP session.
            if (WebSocketServlet.LOGGER.isInfo()) {
                URI uri = session.getRequestURI();
                HttpSession httpSession = connection.getActiveHttpSession();
                String log = (httpSession == null ? null : httpSession.getAttribute("RemoteAddr")) + " " //
                        + '"'+"WSCLOSE " + uri.getPath() + ' ' + uri.getScheme().toUpperCase() + '/' + session.getProtocolVersion() + '"' + ' '
                        + closeReason.getCloseCode().getCode() + " -1 " //
                        + '"'+ connection.getPollingID() + '"' + ' ' //
                        + '"'+ (httpSession == null ? null : httpSession.getAttribute("user-agent")) + '"';
                WebSocketServlet.LOGGER.info(log);
            }
            eventHandler.connectionClosed(pollingID, connection);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onOpen(Session session, EndpointConfig endpointConfig) {
        WebSocketEventHandler eventHandler = WebSocketEventHandler.getInstance();

        WebsocketConnection connection;
        // The connection is registered inside the scope where initSession has set the thread's
        // user and locale, before any message handler is added.
        try (SessionScope sessionScope = SessionScope.open()) {
            String pollingID = initSession(session);
            if (pollingID == null) {
                return;
            }
            connection = new WebsocketConnection(session, pollingID);
            eventHandler.connectionOpened(pollingID, connection);
        }

        // Text frames are wrapped in a FastStringReader and dispatched. Each message re-runs
        // initSession, so it sees the current user and HTTP session, and it is dropped, with the
        // socket closed, once that session has expired.
        session.addMessageHandler(new MessageHandler.Whole<String>() {

            @Override
            public void onMessage(String content) {
                try (SessionScope sessionScope = SessionScope.open()) {
                    String pollingID = initSession(session);
                    if (pollingID == null) {
                        return;
                    }
                    WebsocketConnection connection = eventHandler.getConnection(pollingID);
                    if (connection == null) {
                        return; // can happen in the middle of a connection construction
                    }

                    try {
                        eventHandler.handleEvent(new FastStringReader(content), connection);
                    } catch (Throwable t) {
                        WebSocketServlet.LOGGER.error(t);
                        connection.sendEvent("error", StringFunctions.getUserFriendlyErrorMessage(t));
                    }
                } catch (RuntimeException | Error e) {
                    WebSocketServlet.LOGGER.error(e);
                    throw e;
                }
            }

        });

        // Binary messages follow the same path, and the InputStream is passed to the handler
        // directly.
        session.addMessageHandler(new MessageHandler.Whole<InputStream>() {

            @Override
            public void onMessage(InputStream inputStream) {
                try (SessionScope sessionScope = SessionScope.open()) {
                    String pollingID = initSession(session);
                    if (pollingID == null) {
                        return;
                    }
                    WebsocketConnection connection = eventHandler.getConnection(pollingID);
                    if (connection == null) {
                        return; // can happen in the middle of a connection construction
                    }

                    try {
                        eventHandler.handleEvent(inputStream, connection);
                    } catch (Throwable t) {
                        WebSocketServlet.LOGGER.error(t);
                        connection.sendEvent("error", StringFunctions.getUserFriendlyErrorMessage(t));
                    }
                } catch (RuntimeException | Error e) {
                    WebSocketServlet.LOGGER.error(e);
                    throw e;
                }
            }

        });

        if (WebSocketServlet.LOGGER.isInfo()) {
            URI uri = connection.getSession().getRequestURI();
            HttpSession httpSession = connection.getActiveHttpSession();
            String log = (httpSession == null ? null : httpSession.getAttribute("RemoteAddr")) + " " //
                    + '"'+"WSOPEN " + uri.getPath() + ' ' + uri.getScheme().toUpperCase() + '/' + connection.getSession().getProtocolVersion() + '"' + " -1 -1 " //
                    + '"'+ connection.getPollingID() + '"' + ' ' //
                    + '"'+ (httpSession == null ? null : httpSession.getAttribute("user-agent")) + '"';
            WebSocketServlet.LOGGER.info(log);
        }

        // A buffered binary message is limited to 1024 * 1024 = 1,048,576 bytes, and after 90000
        // ms (90 seconds) without traffic the socket times out.
        session.setMaxBinaryMessageBufferSize(1024 * 1024); // 1 MB
        session.setMaxIdleTimeout(90000); // 1.5 min

    }

    /**
     * Initialization of the Session initialized by {@link GetHttpSessionConfigurator}.
     *
     * @param session was initialized
     * @return the polling ID or null if the session is closed.
     */
    private @Nullable String initSession(Session session) {
        // GetHttpSessionConfigurator.modifyHandshake stored this HttpSession. getCreationTime
        // serves only as a liveness probe, because it throws IllegalStateException on an
        // invalidated session.
        HttpSession httpSession = (HttpSession)session.getUserProperties().get(HttpSession.class.getName());
        try {
            httpSession.getCreationTime();
        } catch (IllegalStateException e) {
            try {
                // An expired HTTP session ends the socket with UNEXPECTED_CONDITION, and the null
                // return tells every caller to stop; a failed close is rethrown unchecked.
                session.close(new CloseReason(CloseReason.CloseCodes.UNEXPECTED_CONDITION, "Session expired"));
                return null;
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            }
        }
        // Resets the log ID and binds the socket, locale, time zone and user account of the HTTP
        // session to the current thread, so event handlers run in the client's context.
        LogID.reset();
        SessionStore.setWebSocketSession(session);
        ClientLocale.setThreadLocale(getLocaleFromSession(session));
        ClientTimezone.setTimeZone(getTimeZoneFromSession(session));
        LoginManager.initUserAccount(httpSession);

        return getPollingIDFromSession(session);
    }
}
