/*
 * Runs the server-side configuration manager. A daemon monitor thread, started when plugin
 * initialization begins, polls every 30 seconds: it syncs the current configuration and, when its
 * stored "timestamp" differs from the in-memory one, reloads it and fires a change event. On start
 * the thread also registers NodeRestarter for restart events and launches checkLicenses on the
 * common pool, which requests trial keys for the application and its features when no valid key
 * exists. stopImpl sets the stopping flag before stopping the thread, so the loop exits quietly.
 */
package com.inet.config;

import com.inet.config.internal.NodeRestarter;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.logging.LogID;
import com.inet.logging.LogManager;
import com.inet.persistence.Persistence;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.FeatureLicenseInformation;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.shared.utils.Version;
import com.inet.thread.ThreadUtils;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.prefs.BackingStoreException;

import javax.annotation.Nonnull;
import javax.crypto.Cipher;

/**
 * {@link ConfigurationManager} for the use at the server only.
 */
public class ServerConfigurationManager extends ConfigurationManagerImplBase {

    /** {@link Thread} that syncs configuration changes from other server nodes between persistence and VM. */
    private class ChangeMonitorThread extends Thread {

        /**
         * Create a new instance.
         */
        ChangeMonitorThread() {
            super("Configuration change monitor");
            // Daemon, so a running monitor never keeps the VM alive.
            setDaemon(true);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
                LogID.setID("ConfMon");
                try {
                    // ConfigKeyParser.getCurrent is called once before the loop when a
                    // configuration exists; any failure is swallowed so the monitor still starts.
                    if (currentConfig != null) {
                        ConfigKeyParser.getCurrent();
                    }
                } catch (Throwable t) {
                    // ignore
                }
                // start a license check
                ForkJoinPool.commonPool().execute(ServerConfigurationManager.this::checkLicenses);
                // restart the server node if the restart was requested
                Persistence.getInstance().registerListener(new NodeRestarter());

                // The loop ends only through the stopping flag or an interrupt; other failures are
                // logged or skipped and the next cycle runs 30 seconds later.
                for (;;) {
                    try {
                        // this defines the accuracy of the configuration sync
                        Thread.sleep(30000);
                    } catch (InterruptedException ex) { // NOSONAR: Thread is stopped using this exception
                        // An interrupt during a stop is expected, so only an unexpected one is
                        // logged.
                        if (!stopping) {
                            LogManager.getConfigLogger().warn(ex);
                        }
                        break;
                    }
                    // Checked after the sleep so a stop requested during the wait ends the loop
                    // before another sync.
                    if (stopping) {
                        break;
                    }
                    BaseConfiguration current = (BaseConfiguration) currentConfig;
                    if (current == null) {
                        continue;
                    }
                    try {
                        // ensures that following writes to the config will not be lost
                        current.sync();
                    } catch (BackingStoreException ex) {
                        LogManager.getConfigLogger().warn(ex);
                    } catch (SecurityException ex) {
                        LogManager.getConfigLogger().error(ex);
                    }
                    // A configuration without a stored timestamp is never reloaded.
                    String timestamp = current.get("timestamp");
                    if (timestamp == null) {
                        continue;
                    }
                    long newTimestamp = Long.parseLong(timestamp);
                    // Any difference triggers a reload, not only a newer value. The field is
                    // updated first, so a failed reload is not retried until the stored timestamp
                    // changes again.
                    if (current.timestamp != newTimestamp) {
                        LogManager.getConfigLogger().debug("timestamp has changed ... fetching new configuration");
                        current.timestamp = newTimestamp;
                        int scope = current.getScope();
                        String name = current.getName();
                        Configuration update = getFromBackingStore(scope, name);
                        if (update == null) {
                            continue;
                        }
                        // Only the swap of currentConfig is under the class lock; the event is
                        // fired outside it.
                        synchronized (ServerConfigurationManager.this.getClass()) {
                            currentConfig = update;
                        }
                        fireConfigurationChangeEvent(update, 0);
                    }
                }
                return null;
            });
        }
    }

    /**
     * Set by stopImpl and read by the monitor thread; it makes the loop exit and suppresses the
     * interrupt warning.
     */
    private boolean stopping;

    private final ChangeMonitorThread changeMonitor;

    /**
     * {@link ServerPluginManagerListener} of the {@link ServerConfigurationManager}. Reacts on the manager init
     * started to start the {@link ChangeMonitorThread}
     */
    @Nonnull
    public final ServerPluginManagerListener pluginListener = new ServerPluginManagerListener() {
        @Override
        public void initStarted() {
            // The monitor starts here, when plugin initialization starts, not in the constructor.
            changeMonitor.start();
        }
    };

    /**
     * Create a new instance.
     */
    public ServerConfigurationManager() {
        this(new NodePreferencesProvider("/com/inet/report/config/cc"), "/com/inet/report/config/cc");
    }

    private ServerConfigurationManager(PreferencesProvider preferencesProvider, String path) {
        super(preferencesProvider, path);

        changeMonitor = new ChangeMonitorThread();

        // ensure that cryptoproviders are loaded quick without locks
        ForkJoinPool.commonPool().execute(() -> {
            try {
                Cipher.getInstance("RSA");
            } catch (Throwable t) {
                // ignore
            }
        });

        ISINIT = true;
    }

    @Override
    public void stopImpl() {
        stopping = true;
        // stopping is set first so the monitor, when woken, treats the wake-up as a stop.
        ThreadUtils.stopThread(changeMonitor);
    }

    /**
     * Check if the current server nodes have the licenses installed and request a trial key if
     * neccessary.
     */
    void checkLicenses() {
        try {
            // Blocks on the plugin manager's init state, with a limit of 300, before any license
            // is checked.
            ServerPluginManager.getInstance().waitOnInitState(300);
            // Designer and recovery mode never request trial keys.
            if (CoreSystemStructureProvider.isDesigner() || ConfigurationManager.isRecoveryMode()) {
                return;
            }
            ApplicationDescription ad = ApplicationDescription.get();
            String appName = ad.getApplicationName();
            int majorVersion = ad.getVersion().getMajor();
            Configuration cc = getCurrent();
            String licenseKeys = cc.get(ConfigKey.LICENSEKEY);
            List<LicenseInfo> parsedKeys = ConfigKeyParser.getAll();
            // The first pass covers the application itself. Only when it changes the keys are they
            // stored and the parsed list read again, so the feature pass sees the new trial key.
            String newLicenseKeys = updateLicenseKeys(true, parsedKeys, appName, majorVersion, licenseKeys);
            if (!licenseKeys.equals(newLicenseKeys)) {
                cc.put(ConfigKey.LICENSEKEY, newLicenseKeys);
                licenseKeys = newLicenseKeys;
                parsedKeys = ConfigKeyParser.getAll();
            }
            // Feature trial keys are requested only once the current license is valid.
            if (ConfigKeyParser.getCurrent().isValid()) {
                List<FeatureLicenseInformation> features = ServerPluginManager.getInstance().get(FeatureLicenseInformation.class);
                for (FeatureLicenseInformation feature : features) {
                    // newLicenseKeys is passed through every feature, so each new trial key is
                    // prepended to the result of the previous one.
                    newLicenseKeys = updateLicenseKeys(false, parsedKeys, feature.getFeature(), majorVersion, newLicenseKeys);
                }
                if (!licenseKeys.equals(newLicenseKeys)) {
                    cc.put(ConfigKey.LICENSEKEY, newLicenseKeys);
                }
            }
        } catch (Throwable t) {
            // Any failure, including one from a trial key request, is only logged; the monitor
            // calls this method once per start.
            LogManager.getConfigLogger().error(t);
        }
    }

    /**
     * Returns licenseKeys unchanged when check already has a valid license, when a matching
     * non-trial key exists, or when a matching trial key has no version or the application's major
     * version. Only if every matching key is an older trial, or none matches, is a trial key
     * requested and added.
     */
    private static String updateLicenseKeys(boolean requestForApplication, List<LicenseInfo> parsedKeys, String check, int majorVersion,
            String licenseKeys) throws Throwable {
        // the check feature is the app or a feature of the app
        if (!ConfigKeyParser.hasValidLicenseFor(check)) {
            // check if a valid trial key is installed
            for (LicenseInfo parsed : parsedKeys) {
                Map<String, String> keyData = parsed.getAttributes();
                if (requestForApplication) {
                    String app = keyData.get("app");
                    if (!check.equals(app)) {
                        continue;
                    }
                } else {
                    String features = keyData.get("features");
                    // Features are matched exactly against a comma-separated list: for "a, b" the
                    // entry is " b", which does not match "b".
                    if (features == null || !Arrays.asList(features.split(",")).contains(check)) {
                        continue;
                    }
                }
                if (!parsed.isTrial()) {
                    return licenseKeys;
                }
                String version = keyData.get("version");
                if (version == null) {
                    return licenseKeys;
                }
                Version kv = new Version(version);
                // Example: a trial key with version "23.4" for major version 23 keeps the keys;
                // "22.10" does not, and the scan moves on.
                if (majorVersion == kv.getMajor()) {
                    return licenseKeys;
                }
                // the trial key is obviously outdated, so create a new one
            }

            // request a trial key
            String trialKey = CoreSystemStructureProvider.requestTrialLicenseKey(check);
            if (!licenseKeys.contains(trialKey)) {
                // New trial keys go first: "A,B" with trial key "T" becomes "T,A,B", and an empty
                // string becomes "T". A key already contained anywhere in the string is not added
                // again.
                licenseKeys = licenseKeys.isEmpty() ? trialKey : trialKey + ',' + licenseKeys;
            }
        }
        return licenseKeys;
    }
}
