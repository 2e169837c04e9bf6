/*
 * Periodic task that calls the licensing callback URL with this server's FQDN, version and
 * application name, each URL-encoded, so the licensing service can issue a token for that host. A
 * 200 answer cancels the task; any other result is logged and counted, and the fifth counted
 * failure cancels it too. Runs while the plugin manager is in any state other than INIT do nothing
 * and are not counted.
 */
package com.inet.config.internal;

import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.website.WellKnownWebsites;
import com.inet.thread.timer.VirtualThreadTimerTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.annotation.SuppressFBWarnings;

/**
 * A timertask that asks the licensing server for a license token for the FQDN of this server.
 * <p>
 * The timer is deactivated as soon as the request succeeds or after 5 failed attempts.
 */
public class LicenseTokenTimerTask extends VirtualThreadTimerTask {

    private static final String CALLBACK_URL =
        WellKnownWebsites.LICENSING_BASE_URL + "callback/callback?fqdn=";
    private final String fqdn;
    /**
     * Failed attempts so far; only runInVirtualThread changes it.
     */
    private int count;

    /**
     * Create a timertask that requests the token for a private cloud key.
     * 
     * @param fqdn The FQDN of the server from which the token was requested
     */
    public LicenseTokenTimerTask(String fqdn) {
        super("LicenseTokenTimerTask");
        this.fqdn = fqdn;
    }

    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Only fix URL is used")
    @Override
    protected void runInVirtualThread() throws Throwable {
        if (ServerPluginManager.getInstance().getState() != ServerPluginManager.ServerPluginManagerState.INIT) {
            return;
        }

        ApplicationDescription ad = ApplicationDescription.get();

        StringBuilder url = new StringBuilder(CALLBACK_URL).append(EncodingFunctions.encodeUrlParameter(fqdn));
        url.append("&version=").append(EncodingFunctions.encodeUrlParameter(ad.getVersion().toString()));
        url.append("&app=").append(EncodingFunctions.encodeUrlParameter(ad.getApplicationName()));

        Logger logger = LogManager.getConfigLogger();

        HttpURLConnection c = (HttpURLConnection)new URL(url.toString()).openConnection();
        try {
            logger.info("Checking for new license token for FQDN: " + fqdn);

            // Connect and read are each limited to 5000 ms, so one hung request cannot hold the
            // task long.
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            int code = c.getResponseCode();
            // Success returns before the counter, so it is never counted as an attempt.
            if (code == 200) {
                cancel();
                return;
            } else {
                // For status codes from 400 upward, HttpURLConnection.getInputStream throws an
                // IOException, so those bodies are logged from the error stream in the catch
                // below.
                logger.error(
                    "License token request returns: " + code + " " + c.getResponseMessage() + "\n" + IOFunctions.readAsciiString(c.getInputStream()));
            }
        } catch (IOException ex) {
            logger.error(ex);
            InputStream errorStream = c.getErrorStream();
            if (errorStream != null) {
                logger.error("License token request returns: " + IOFunctions.readAsciiString(errorStream));
            }
        }

        count++;
        // Example: failures on runs 1 to 5 raise count to 5, and the task cancels after the fifth.
        if (count >= 5) {
            // after 5 calls we give up
            cancel();
        }
    }
}
