/*
 * Decides whether a URL may be used as a report location and throws AccessDeniedException when it
 * may not. The String overload parses the text and hands the URL to the URL overload. That
 * overload accepts in this order: when repository checking is off, when a plugin accepts, when the
 * file, JNDI or localhost settings allow it, or when the URL matches a configured repository.
 * Anything else is denied. The static local host set is built lazily by init and shared with
 * isLocalHost.
 */
package com.inet.permissions.url;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.error.BaseErrorCode;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.NetworkFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;

import java.io.File;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * PermissionChecker for URL objects.
 *
 */
public class URLPermissionChecker {

    /**
     * Loaded once when the class is initialized. The plugins are asked in list order: the first
     * one that returns true accepts the URL, and one that throws AccessDeniedException ends the
     * whole check.
     */
    private static List<@Nonnull PluginPermissionChecker> pluginCheckers = ServerPluginManager.getInstance().get(PluginPermissionChecker.class);

    /**
     * Stays null until init runs, then holds lowercase host names and address strings.
     */
    private static HashSet<String> localHosts;

    private static final ConfigValue<Boolean> repositoryEnabled = new ConfigValue<>(ConfigKey.REPOSITORY_ENABLED);

    private static final ConfigValue<Boolean> fileLocationEnabled = new ConfigValue<>(ConfigKey.FILELOCATION_ENABLED);

    private static final ConfigValue<Boolean> jndiLocationEnabled = new ConfigValue<>(ConfigKey.JNDILOCATION_ENABLED);

    private static final ConfigValue<Boolean> localhostEnabled = new ConfigValue<>(ConfigKey.LOCALHOST_ENABLED);

    /**
     * The config text is turned into an array here, so an empty setting yields no entries and the
     * repository loop is skipped.
     */
    private static final ConfigValue<String[]> repositories = new ConfigValue<String[]>(ConfigKey.REPOSITORY ) {

        protected String[] splitRepositories( @Nonnull String list ) throws IllegalArgumentException {
            if( list.length() > 0 ) {
                return list.split( "[;,]" );
            }

            return new String[0];
        }

        @Override
        protected Object convert( @Nonnull String list ) throws IllegalArgumentException {
            return splitRepositories( list );
        }
    };

    private static final I18nMessages messages = new I18nMessages( "com.inet.permissions.i18n.URLPermissionChecker", URLPermissionChecker.class );

    /**
     * Fills the set only while it is null. If a lookup fails partway, the entries added so far are
     * kept, and the set is not rebuilt on later calls.
     */
    private static void init() {
        if (localHosts == null) {
            try {
                localHosts = new HashSet<String>();
                localHosts.add("localhost");
                localHosts.add("127.0.0.1");
                localHosts.add("127.0.1.1");
                localHosts.add("0:0:0:0:0:0:0:1");
                localHosts.add("[0:0:0:0:0:0:0:1]");
                String localHostname = NetworkFunctions.getLocalHostName();
                localHosts.add(localHostname.toLowerCase());
                InetAddress[] all = InetAddress.getAllByName(localHostname);
                for (int i = 0; i < all.length; i++) {
                    String ip = all[i].getHostAddress().toLowerCase();
                    localHosts.add(ip);
                    if (all[i] instanceof Inet6Address) {
                        // Strips an IPv6 scope suffix, so "fe80:0:0:0:0:0:0:1%eth0" becomes
                        // "fe80:0:0:0:0:0:0:1". The bracketed form matches what URL.getHost
                        // returns for IPv6 literals.
                        int z = ip.lastIndexOf("%");
                        if(z > 0) {
                            ip = ip.substring(0,z);
                        }
                        localHosts.add(ip);
                        localHosts.add("["+ ip +"]");
                    }
                    localHosts.add(all[i].getHostName().toLowerCase());
                }
            } catch (Exception e) {
                LogManager.getApplicationLogger().error(e);
            }
        }
    }


    /**
     * Parse the given string as URL and check whether it may be used as Report Location.
     *
     * @param reportUrl of url
     * @return the URL from source
     * @throws IllegalArgumentException if URL is unknown or invalid
     * @throws AccessDeniedException if usage of this URL as Report Location not allowed
     */
    public static URL checkReportLocation(@Nonnull String reportUrl) throws IllegalArgumentException, AccessDeniedException {
        URL resultUrl;
        resultUrl = IOFunctions.getURLFromString(reportUrl);
        // An empty string, or text that cannot be turned into a URL, is rejected before any
        // permission rule is consulted.
        if (StringFunctions.isEmpty(reportUrl) || resultUrl == null) {
            throw new IllegalArgumentException(messages.getMsg("urlInvalid", reportUrl));
        }
        checkReportLocation(resultUrl);
        return resultUrl;
    }

    /**
     * Check whether the given URL may be used as Report Location. Plugins, the file, JNDI and localhost
     * settings and the configured repositories are consulted.
     *
     * @param url the url of the source
     * @throws AccessDeniedException if usage of this URL as Report Location not allowed
     */
    @SuppressFBWarnings(value = {"URLCONNECTION_SSRF_FD", "PATH_TRAVERSAL_IN"}, justification = "This is the security check")
    public static void checkReportLocation(@Nonnull URL url) throws AccessDeniedException {
        // When repository checking is switched off, every URL is accepted, and plugins are not
        // consulted.
        if(!repositoryEnabled.get()) {
            return;
        }

        for( PluginPermissionChecker pluginChecker : pluginCheckers ) {
            if( pluginChecker.checkReportLocation( url ) ) {
                return;
            }
        }

        init();

        String protocol = url.getProtocol();
        // A URL such as "jar:file:/r/x.jar!/a.rpt" is reduced to "file:/r/x.jar" so that the rules
        // below judge the jar file itself. If opening the connection fails, the error is logged
        // and the original jar URL is checked as it is.
        if ("jar".equals(protocol)) {
            try {
                // check the URL of the jar file itself
                JarURLConnection connection = (JarURLConnection)url.openConnection();
                url = connection.getJarFileURL();
                protocol = url.getProtocol();
            } catch (Throwable e) {
                LogManager.getApplicationLogger().error(e.getMessage() + "- while checking Report Location of " + url, e);
            }
        }
        // A "persistence" URL is treated like "file", both for the file location setting and for
        // "file:" repositories.
        boolean isFileSystem = protocol.equals("file") || protocol.equals("persistence");
        if((fileLocationEnabled.get() && isFileSystem) || (jndiLocationEnabled.get() && protocol.equals("jndi"))) {
            return;
        }
        boolean localHosts = false;
        if(localhostEnabled.get() && isLocalHost(url.getHost())) {
            return;
        }
        // If no repositories are configured, any URL not accepted above goes straight to denial.
        String[] repos = repositories.get();
        if (repos.length > 0) {
            String ext = url.toString();
            for (int i = 0; i < repos.length; i++) {
                try {
                    String repository = repos[i];
                    // The 5-character "file:" prefix is dropped. Both paths are then compared in
                    // canonical form, so ".." segments are resolved before the prefix test.
                    if(isFileSystem && repository.startsWith("file:")) {
                        File repositoryFile = new File(repository.substring(5));
                        File sourceFile = new File(url.getFile());
                        if (isWithinDirectory(sourceFile, repositoryFile)) {
                            return;
                        }
                    } else {
                        if (ext.equals(repository)) {
                            return;
                        }
                        // Plugin Protocols
                        if (repository.endsWith(":") && ext.startsWith(repository) && !leavesPrefix(ext.substring(repository.length()))) {
                            return;
                        }
                        String prefix = repository.endsWith("/") ? repository : repository + "/";
                        if (ext.startsWith(prefix) && !leavesPrefix(ext.substring(prefix.length()))) {
                            return;
                        }
                    }
                } catch (IOException e) {
                    LogManager.getApplicationLogger().error(e);
                }
            }
            // check for userInfo in the URL
            if (url.getUserInfo() != null) {
                try {
                    int idx = ext.indexOf(url.getUserInfo());
                    url = new URL(ext.substring(0, idx) + ext.substring(idx + url.getUserInfo().length() + 1));
                    checkReportLocation(url);
                    return;
                } catch (MalformedURLException e) {
                    LogManager.getApplicationLogger().error(e);
                }
            }
        }

        if (LogManager.getApplicationLogger().isDebug()) {
            LogManager.getApplicationLogger().debug("Report location invalid!");
        }
        // At this point the URL may be the jar file URL or the URL without user info, not the
        // caller's original.
        throw new AccessDeniedException(BaseErrorCode.IllegalPath, url);
    }

    /**
     * Whether the parent segments of the given path part climb above its start.
     * @param rest the part of the URL after the repository prefix
     * @return true, if the path leaves the prefix
     */
    private static boolean leavesPrefix(String rest) {
        // The query and fragment are cut off first, so ".." after a '?' or '#' is not counted.
        int end = rest.length();
        for (char c : new char[] { '?', '#' }) {
            int i = rest.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        int depth = 0;
        // Segments are split on both '/' and '\'. An encoded "%2e%2e" counts as "..". For example,
        // "a/../../b" goes to depth 1, then 0, then -1, and returns true.
        for (String segment : rest.substring(0, end).split("[/\\\\]")) {
            segment = segment.replace("%2e", ".").replace("%2E", ".");
            if (segment.equals("..")) {
                if (--depth < 0) {
                    return true;
                }
            } else if (!segment.isEmpty() && !segment.equals(".")) {
                depth++;
            }
        }
        return false;
    }

    /**
     * The separator is appended so that "/data/rep" does not contain "/data/reports/x". An
     * IOException from canonicalization is logged by the caller's loop, which moves on to the next
     * repository.
     */
    static boolean isWithinDirectory(File sourceFile, File repositoryFile) throws IOException {
        String sourcepPath = sourceFile.getCanonicalPath();
        String repositoryPth = repositoryFile.getCanonicalPath();
        if(!repositoryPth.endsWith(File.separator)) {
            repositoryPth += File.separator;
        }
        return sourcepPath.startsWith(repositoryPth);
    }

    /**
     * Check is the given host the local host
     * @param host to test
     * @return true, if the host is the local computer
     */
    public static boolean isLocalHost(String host) {
        init();
        // The host is lowercased to match the lowercase entries, and an empty host is never local.
        host = host.toLowerCase();
        return !StringFunctions.isEmpty(host) && localHosts.contains(host);
    }


}
