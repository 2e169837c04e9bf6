package com.inet.config;

import javax.annotation.Nonnull;

/**
 * Listener of license changes
 *
 */
public interface LicenseListener {

    /**
     * The license is changed.
     * @param newLicense the new current license
     */
    public void licenseChanged(@Nonnull LicenseInfo newLicense);
}
