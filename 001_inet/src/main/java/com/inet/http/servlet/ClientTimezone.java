package com.inet.http.servlet;

import com.inet.lib.util.StringFunctions;
import com.inet.thread.SessionLocal;

import jakarta.servlet.http.HttpServletRequest;

import java.time.ZoneId;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class to set the current client timezone on server side.
 *
 */
public class ClientTimezone {

    private static final SessionLocal<TimeZone> sessionTimezone = new SessionLocal<>();

    /**
     * <p>
     * Set the timezone from a http request for the session and current thread. The timezone must be set per request, typically in a Filter or
     * ServletRequestListener.
     * </p>
     *
     * <p>
     * The timezone id is expected as request parameter or request header withe the name "timezone". If no timezone is set the server default timezone will be used.
     * </p>
     *
     * @param servletRequest the http request.
     */
    public static void setTimeZone(@Nonnull HttpServletRequest servletRequest) {
        // The header takes precedence. The parameter is read only when the header is absent, so an
        // empty header falls back to the server default.
        String timezone = servletRequest.getHeader("timezone");
        if (timezone == null) {
            timezone = servletRequest.getParameter("timezone");
        }
        if (!StringFunctions.isEmpty(timezone)) {
            try {
                // The ID is validated first because TimeZone.getTimeZone returns GMT for unknown
                // IDs instead of failing. An invalid ID throws here and is ignored.
                ZoneId.of(timezone);
                ClientTimezone.setTimeZone(TimeZone.getTimeZone(timezone));
                return;
            } catch (Exception ex) {
                // ignore
            }
        }
        // Clears any zone left by an earlier request, so getTimeZone falls back to the server
        // default.
        ClientTimezone.setTimeZone((TimeZone)null);
    }

    /**
     * Set the timezone for the current session and thread.
     *
     * @param timezone the timezone of the client
     */
    public static void setTimeZone(@Nullable TimeZone timezone) {
        sessionTimezone.set(timezone);
    }

    /**
     * Query the TimeZone of the current session. If no timezone is set the default TimeZone will be returned.
     *
     * @return the timezone
     */
    public static @Nonnull TimeZone getTimeZone() {
        TimeZone timeZone = sessionTimezone.get();
        if (timeZone == null) {
            // The server default is read at call time and is never stored for the session.
            timeZone = TimeZone.getDefault();
        }
        return timeZone;
    }

}
