/*
 * Enumerates security events and writes them to the "security" event log. log builds a localized
 * message and adds the client address, browser, operating system and request URI of the current
 * request. Each helper returns null when there is no request to read from.
 */
package com.inet.logging;

import com.inet.http.servlet.SessionStore;
import com.inet.http.utils.UserAgent;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * {@link Enum} of security events to write into the eventlog.
 */
public enum SecurityEventLog {
    UserLogin,
    UserLogout,
    DeactivatedUser,
    LoginFailed,
    SessionDestroyed,
    InvalidLoginCookie,
    CreationBlocked,
    TooManyRequests,
    DeleteLoginCookie,
    DeleteAllLoginCookies,
    LostLoginCookies,
    AutoLogin,
    NewLoginCookie;

    private static final EventLog<SecurityEventLog> securityEventLog = EventLog.register("security");

    /**
     * Log the enum values with a parameterized message and the data of the current request, if any.
     *
     * @param prms parameters for the message
     */
    public void log(Object... prms) {
        // For example, LoginFailed reads the key "eventlog.LoginFailed" from SystemEventLog.MSG in
        // the default locale, filled with prms.
        String msg = SystemEventLog.MSG.getMsg( Locale.getDefault(), "eventlog." + this.name(), prms );
        UserAgent userAgent = getUserAgent();
        String browser = null;
        String os = null;
        // Browser and OS stay null when no User-Agent could be built.
        if (userAgent != null) {
            browser = userAgent.browser.getDisplayName();
            os = userAgent.os.getDisplayName();
        }
        securityEventLog.log(this, msg, null, getRemoteAddr(), browser, os, getRequestURI());
    }

    private static String getRemoteAddr() {
        // Any Throwable is mapped to null, so a missing request context never stops the event from
        // being logged.
        try {
            return SessionStore.getRemoteAddr();
        } catch (Throwable th) {
            return null;
        }
    }

    private static @Nullable UserAgent getUserAgent() {
        // Requests are only read when the servlet API is available. Otherwise the result is null.
        if (ServerPluginManager.IS_SERVLET_API) {
            HttpServletRequest request = SessionStore.getHttpServletRequest();
            if (request != null) {
                return new UserAgent(request.getHeader("User-Agent"));
            }
        }
        return null;
    }

    private static @Nullable String getRequestURI() {
        if (ServerPluginManager.IS_SERVLET_API) {
            HttpServletRequest request = SessionStore.getHttpServletRequest();
            if (request != null) {
                String uri = request.getRequestURI();
                String qs = request.getQueryString();
                // For example, URI "/login" with query "a=1" gives "/login?a=1".
                return qs == null ? uri : (uri + "?" + qs);
            }
        }
        return null;
    }
}
