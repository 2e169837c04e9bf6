package com.inet.http.utils;

import com.inet.http.servlet.SessionStore;
import com.inet.lib.core.OS;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ApplicationDescription;

import jakarta.servlet.http.HttpServletRequest;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Representation of the user agent (browser identitification),
 */
public class UserAgent {

    /**
     * The OS
     */
    public final OS os;

    /**
     * The browser
     */
    public final Browser browser;

    /**
     * Create a new instance.
     *
     * @param ua the header
     */
    public UserAgent(@Nullable String ua) {
        this.os = OS.parseOS(ua);
        this.browser = Browser.parseBrowser(ua);
    }

    /**
     * Get the main user agent, represent this server.
     *
     * @return the user agent
     */
    public static String getUserAgent() {
        return getUserAgent("");
    }

    /**
     * Get the full user agent, represent this server.
     *
     * @param optionalAgent the optional part of the user agent or an empty string
     * @return the user agent
     */
    public static @Nonnull String getUserAgent(@Nonnull String optionalAgent) {
        ApplicationDescription ad = ApplicationDescription.get();
        // Example with os.name "Linux", os.version "5.4", java.version "17" and optionalAgent "x":
        // "<name>/<version> (Linux/5.4; Java/17; x)".
        String userAgent = ad.getApplicationName() + '/' + ad.getVersion().toString();

        userAgent += " (";
        String os = System.getProperty("os.name", "").trim();
        // An empty os.name drops the OS part together with its "; " separator, giving "(Java/17)".
        if (!os.isEmpty()) {
            String osVersion = System.getProperty("os.version", "").trim();
            if (!osVersion.isEmpty()) {
                os += "/" + osVersion;
            }
            userAgent += os + "; ";
        }
        userAgent += "Java/" + System.getProperty("java.version");
        // A null or empty optionalAgent adds nothing, so no trailing "; " appears.
        if (!StringFunctions.isEmpty(optionalAgent)) {
            userAgent += "; " + optionalAgent;
        }
        userAgent += ")";

        return userAgent;
    }

    /**
     * Test if the client is a bot.
     *
     * @return true if it is a bot
     */
    public static boolean isBot() {
        HttpServletRequest request = SessionStore.getHttpServletRequest();
        // Without a current HTTP request, the client is never reported as a bot.
        if (request != null) {
            UserAgent userAgent = new UserAgent(request.getHeader("User-Agent"));
            return userAgent.browser == Browser.Bot;
        }
        return false;
    }

}
