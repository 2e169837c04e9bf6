/*
 * Checks that a server URL is reachable from outside by storing a random challenge through
 * LicenseChallengeServlet, fetching it back over that URL and comparing the bytes.
 * externalUrlAssignable answers from the static set of validated URLs or from the status cache.
 * Otherwise it schedules a task every 10 seconds and caches a pending message, so no second task
 * starts while that entry stays. The first task also registers a filter that holds other requests
 * while the license is not valid, until the first check has run. A success records the URL and
 * resets ConfigKeyParser; repeated failures cancel the task.
 */
package com.inet.config.internal;

import com.inet.cache.MemoryStoreMap;
import com.inet.config.ConfigKeyParser;
import com.inet.error.ErrorCode;
import com.inet.http.security.TrustAllTrustManager;
import com.inet.id.GUID;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.VirtualThreadTimerTask;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * A task that checks if the the host of a server URL is externally visible. Some license types need on-premiese, in
 * some case even in private cloud, an externally visible URL.
 */
public class PrivateCloudLicenseTimerTask extends VirtualThreadTimerTask {

    /**
     * Contains all URLs that are validated to access from license server. These URLs should not checked by timer.
     */
    private static final Set<String> validatedUrls = ConcurrentHashMap.newKeySet();
    /**
     * This cache contains the status messages of all URLs that are not validated.
     */
    private static final MemoryStoreMap<String, String> urlStatusCache = new MemoryStoreMap<>(600, false);
    /**
     * This flag is set until the first task was created or the first license was parsed. Only the first task registers
     * the {@link ChallengeValidationFilter}.
     */
    private static boolean awaitingFirstLicense = true;

    /**
     * Normalized URL with a trailing slash, used both as the base of the challenge URL and as the
     * key in the static set and cache.
     */
    private String serverUrl;
    /**
     * Failed checks so far; runs from the timer and from the filter's init both count.
     */
    private int count;
    /**
     * Non-null only in the first task created; cancel unregisters it.
     */
    private final ChallengeValidationFilter filter;

    private PrivateCloudLicenseTimerTask(@Nonnull String serverURL) {
        super("PrivateCloudLicenseTimerTask");
        this.serverUrl = Objects.requireNonNull(serverURL);
        // Only the first task registers the filter, and none does after firstLicenseWasParsed.
        if (awaitingFirstLicense) {
            // register filter that delays all request on first license check
            awaitingFirstLicense = false;
            this.filter = new ChallengeValidationFilter();
            DynamicExtensionManager.getInstance().register(Filter.class, filter);
        } else {
            filter = null;
        }
    }

    /**
     * Marks that the first license was parsed, so no delaying filter will be registered anymore.
     */
    public static void firstLicenseWasParsed() {
        awaitingFirstLicense = false;
    }

    @Nonnull
    private static String normalizeUrl(@Nonnull URL url) {
        String strUrl = url.toString();
        if (strUrl.endsWith("/")) {
            return strUrl;
        }
        return strUrl + '/';
    }

    /**
     * Not all private cloud licenses need an external url. Other needs an URL that are called by a service to validate
     * this url.
     * <p>
     * For this a timer calls a job that validates a one time challenge which is served by this server under the URL.
     * <p>
     * If it fails the timer repeats the check a few times.
     * 
     * @param serverURL the url that should be validated externally
     * @return null if the URL was already checked to assignable, else a text message to show all URLs that can't
     *         validated at the moment
     */
    public static String externalUrlAssignable(@Nonnull URL serverURL) {
        String url = normalizeUrl(serverURL);
        if (validatedUrls.contains(url)) {
            // the URL is valid, so all is done
            return null;
        }
        String status = urlStatusCache.get(url);
        // A cached status is returned as is, which also prevents a second task for the same URL
        // while the entry is cached.
        if(status != null) {
            return status;
        }
        if (ServerPluginManager.IS_SERVLET_API) {
            // schedule the check instantly
            DefaultTimer.getInstance().schedule(new PrivateCloudLicenseTimerTask(url), 0L, 10000L);
            status = "Externally visible URL '" + url
                    + "' was not validated. Validation to access this URL is running. Check again in a minute.";
        } else {
            // Without the servlet API nothing can serve the challenge, so no task is scheduled.
            status = "Externally visible URL can't validated without an webserver.";
        }
        urlStatusCache.put(url, status);
        return status;
    }

    /**
     * Check if a an server URL is known (checked or in check queue). The URL is compared with a trailing slash.
     * 
     * @param serverURL the url to check
     * @return true the url is known or checked
     */
    public static boolean isKnown(@Nonnull URL serverURL) {
        String url = normalizeUrl(serverURL);
        // Known means validated or having a cached status entry.
        return validatedUrls.contains(url) || urlStatusCache.get(url) != null;
    }

    @Override
    protected void runInVirtualThread() throws Throwable {
        checkLicense();
    }

    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "URL was set from admin")
    private void checkLicense() throws Throwable {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // Runs before plugin initialization has finished return without counting a failure.
        if (spm.getState() != ServerPluginManager.ServerPluginManagerState.INIT || !spm.isInitFinish()) {
            return;
        }

        Logger logger = LogManager.getConfigLogger();
        logger.info("Checking license for externally visible URL: " + serverUrl);

        // Both the challenge name and the expected answer are new random GUID strings on every
        // attempt, so an answer from an earlier attempt never matches.
        String csrf = GUID.generateNew().toString();
        byte[] response = GUID.generateNew().toString().getBytes();
        try {
            LicenseChallengeServlet.storeChallenge(csrf, response);

            URL url = new URL(new URL(serverUrl), ".well-known/license-challenge/" + csrf);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            try {
                // This connection accepts any server certificate, so a self-signed one does not
                // fail the check.
                TrustAllTrustManager.trustAllCertificates(connection, false);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    byte[] challenge = IOFunctions.readBytes(connection.getInputStream());
                    // Only the exact bytes stored above count as success; any other status or body
                    // falls through to the failure status.
                    if (Arrays.equals(response, challenge)) {
                        validatedUrls.add(serverUrl.toString());
                        urlStatusCache.remove(serverUrl.toString());
                        cancel();
                        ConfigKeyParser.reset();
                        return;
                    }
                }
            } catch (IOException ex) {
                logger.error(ex);
            }
            // The message from the connection replaces the pending status in the cache, so
            // externalUrlAssignable reports the latest failure.
            String status = "Check of externally visible URL '" + serverUrl + "' and license token request returns: "
                    + StringFunctions.getUserFriendlyErrorMessage(connection);
            logger.error(status);
            urlStatusCache.put(serverUrl, status);
        } finally {
            // Removed after every attempt, success or failure, so the challenge can be fetched
            // only while the check runs.
            LicenseChallengeServlet.removeChallenge(csrf);
        }

        count++;
        // count > 5 means six failed checks, filter-triggered ones included, before the task
        // stops.
        if (count > 5) {
            // give up after several failed checks
            cancel();
        }
    }

    @Override
    public boolean cancel() {
        // Removing the filter with the task means requests are no longer held once the task stops.
        if (filter != null) {
            DynamicExtensionManager.getInstance().unregister(Filter.class, filter);
        }
        return super.cancel();
    }

    /**
     * Filter of the first task: its init runs one license check off the request thread, then
     * unregisters itself and wakes waiting requests. Until then doFilter holds requests while the
     * license is not valid.
     */
    private class ChallengeValidationFilter implements Filter {

        private final Object lock = new Object();

        @Override
        public void init(FilterConfig filterConfig) throws ServletException {
            ForkJoinPool.commonPool().execute(() -> {
                String id = LogID.getID();
                LogID.setID("timer");
                try {
                    checkLicense();
                } catch (Throwable e) {
                    LogManager.getApplicationLogger().error(e);
                } finally {
                    LogID.setID(id);
                }
                // filter is the outer task's field, which is this filter, since only the
                // registering task creates one.
                if (filter != null) {
                    DynamicExtensionManager.getInstance().unregister(Filter.class, filter);
                }
                // tell all await threads that the check is done
                synchronized (lock) {
                    // Wakes every request waiting in doFilter once the first check has ended,
                    // whatever its result.
                    lock.notifyAll();
                }
            });
        }

        @Override
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest)req;
            // Challenge fetches must pass without delay, or the check that ends the wait could
            // itself be held here.
            if (!request.getRequestURI().contains(".well-known/license-challenge/")) {
                // delay all request while the current license is not valid
                if (!ConfigKeyParser.getCurrent().isValid()) {
                    // Each request waits at most 5000 ms or until notifyAll, then proceeds even if
                    // the license is still not valid.
                    synchronized (lock) {
                        try {
                            // wait maximum 5 seconds
                            lock.wait(5000);
                        } catch (InterruptedException e) {
                            ErrorCode.throwAny(e);
                        }
                    }
                }
            }
            chain.doFilter(req, res);
        }

        @Override
        public void destroy() {
        }
    }
}
