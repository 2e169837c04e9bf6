package com.inet.logging;

import com.inet.http.servlet.SessionStore;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import javax.annotation.SuppressFBWarnings;

/**
 * This enum represents all types of events which will be written in the event logs by plugins.
 *
 */
public enum PluginDispatcherEventLog
{

    /**
     * webserver request.
     */
    Webserver;

    /**
     * All constants share this one event log, named "webserver.error".
     */
    private static final EventLog<PluginDispatcherEventLog> eventLog = EventLog.register( "webserver.error" );

    /**
     * Log into the EventLog
     *
     * @param req the http request
     * @param resp the http response
     */
    @SuppressFBWarnings( value = "SERVLET_CONTENT_TYPE", justification = "This is simply logging." )
    public void log( HttpServletRequest req, HttpServletResponse resp )
    {
        // The entries become the extra columns in this order: status, port, URI, query string,
        // method, content type, content length (-1 when unknown), remote address and user agent.
        log( resp.getStatus(), //
             ProxyHttpServletRequest.getHttpServerPort( req ), //
             req.getRequestURI(), //
             req.getQueryString(), //
             req.getMethod(), //
             req.getContentType(), //
             req.getContentLength(), //
             SessionStore.getRemoteAddr(), //
             req.getHeader( "User-Agent" ) );
    }

    /**
     * Log into the EventLog
     *
     * @param entries to log
     */
    @SuppressFBWarnings( value = "SERVLET_CONTENT_TYPE", justification = "This is simply logging." )
    public void log( Object... entries )
    {
        // The message text uses the server's default locale, not the request's. No data string is
        // logged.
        String msg = SystemEventLog.MSG.getMsg( Locale.getDefault(), "eventlog." + name() );
        eventLog.log( this, msg, null, entries );
    }

}
