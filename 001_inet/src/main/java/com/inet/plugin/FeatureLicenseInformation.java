package com.inet.plugin;

/**
 * Extension that names a feature which needs its own license key.
 */
public interface FeatureLicenseInformation
{
    /**
     * @return the name of the feature as used in the "features" attribute of a license key
     */
    String getFeature();

    /**
     * @return the name of the feature shown to the user
     */
    String getDisplayName();
}
