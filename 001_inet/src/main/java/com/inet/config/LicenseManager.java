package com.inet.config;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;

/**
 * Returns information about licenses
 *
 */
public class LicenseManager {

    private static final LicenseManager instance = new LicenseManager();

    /**
     * Copy-on-write lets listeners be added while a notification iterates over its own snapshot.
     */
    private final CopyOnWriteArrayList<LicenseListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Get the {@link LicenseManager}
     *
     * @return the {@link LicenseManager} instance
     */
    public static LicenseManager getInstance() {
        return instance;
    }

    /**
     * Add a listener that listen to changes in license information
     *
     * @param listener the listener
     */
    public void addLicenseListener(@Nonnull LicenseListener listener) {
        listeners.add(listener);
    }

    void fireLicenseChanged() {
        // Listeners run later on the common pool and receive the license current at that time, not
        // at the time of the call.
        ForkJoinPool.commonPool().execute(() -> {
            LicenseInfo newLicenseInfo = ConfigKeyParser.getCurrent();
            for (LicenseListener lis : listeners) {
                lis.licenseChanged(newLicenseInfo);
            }
        });
    }
}
