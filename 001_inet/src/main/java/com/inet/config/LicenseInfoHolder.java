/*
 * Picks the active license from a list of license entries and builds an unmodifiable map from
 * feature id to the license that grants it. The application description chooses first among
 * entries with an "app" attribute; otherwise the first such entry is taken, then the first entry
 * without a "features" attribute, and finally a placeholder LicenseInfo whose text explains that
 * no key is set. Features are collected only when the active license is valid. All of this runs
 * once in the constructor, and the getters only return the stored results.
 */
package com.inet.config;

import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds all necessary information of license keys.
 *
 */
public class LicenseInfoHolder {

    /**
     * An unmodifiable view over the caller's list, so later changes to that list show through it.
     */
    @Nonnull
    private List<LicenseInfo> licenseList;

    @Nonnull
    private LicenseInfo activeLicense;

    /**
     * Stays empty when the active license is not valid, so hasValidLicenseFor then returns false
     * for every feature.
     */
    private Map<String, LicenseInfo> featureMap;

    LicenseInfoHolder(@Nonnull List<LicenseInfo> licenseList, @Nullable Configuration configuration) {
        this.licenseList = Collections.unmodifiableList(licenseList);

        // Entries with a non-empty "app" attribute are the candidates for the main application
        // license.
        List<LicenseInfo> activeLicenses = new ArrayList<>();
        for (LicenseInfo licenseInfo : licenseList) {
            if (!StringFunctions.isEmpty(licenseInfo.getAttributes().get("app"))) {
                activeLicenses.add(licenseInfo);
            }
        }

        // The application description gets first choice among the candidates; null means it picked
        // none.
        LicenseInfo licenseInfo = ApplicationDescription.get().getActiveLicenseInfo(activeLicenses);
        if (licenseInfo == null) {
            if (activeLicenses.size() > 0) {
                licenseInfo = activeLicenses.get(0);
            } else {
                // With no app license at all, the first entry without a "features" attribute
                // becomes active.
                for (LicenseInfo testInfo : licenseList) {
                    if (StringFunctions.isEmpty(testInfo.getAttributes().get("features"))) {
                        licenseInfo = testInfo;
                        break;
                    }
                }
                if (licenseInfo == null) {
                    // Builds the placeholder's text, e.g. No license key in the current
                    // configuration: "<scope>/<name>", followed by where a trial key can be
                    // requested; the configuration part is left out when no configuration was
                    // given.
                    StringBuilder explanation = new StringBuilder("No license key");
                    if (configuration != null) {
                        String scopeName = ConfigurationManager.getScopeName(configuration.getScope());
                        String name = configuration.getName();
                        explanation.append(" in the current configuration: \"").append(scopeName).append('/' + name).append('"');
                    }
                    ApplicationDescription application = ApplicationDescription.get();
                    // Falls back to the default support address when no trial URL is set.
                    String reditector = application.getTrialLicenseBrowserURL();
                    if (StringFunctions.isEmpty(reditector)) {
                        reditector = application.getDefaultSupportAddress();
                    }
                    explanation.append(". You need to set a license key. You can request a trial license key from: ").append(reditector);
                    licenseInfo = new LicenseInfo(() -> "No license", null, () -> explanation.toString(), new HashMap<>());
                }
            }
        }

        // set the current key
        activeLicense = licenseInfo;

        // collect all features
        Map<String, LicenseInfo> map = new HashMap<>();
        // Only a valid active license unlocks features; otherwise the map stays empty.
        if (activeLicense.isValid()) {
            for (LicenseInfo key : licenseList) {
                Map<String, String> attributes = key.getAttributes();
                if (!key.isValid()) {
                    continue;
                }
                String features = attributes.get("features");
                if (features == null) {
                    continue;
                }
                // Features are comma-separated; empty items are skipped, and the first valid key
                // that lists a feature keeps it, e.g. key A with "x,y" followed by key B with
                // "y,z" maps x and y to A and z to B.
                for (String feature : features.split(",")) { //$NON-NLS-1$
                    if (StringFunctions.isEmpty(feature) || map.containsKey(feature)) {
                        continue;
                    }
                    map.put(feature, key);
                }
            }
            // add the main feature
            ServerPluginManager pluginManager = ServerPluginManager.getInstance();
            // These puts run after the loop, so the core plugin id and the app id always point to
            // the active license, replacing any entry the loop made for them.
            map.put(pluginManager.getCorePluginId(), licenseInfo);
            map.put(licenseInfo.getAttributes().get("app"), licenseInfo);

            // check if CR+
            if (Boolean.parseBoolean(licenseInfo.getAttributes().get("crplus"))) {
                // A "crplus" attribute of true also grants "taskplanner" and "drive" through the
                // active license.
                map.put("taskplanner", licenseInfo);
                map.put("drive", licenseInfo);
            }
        }
        this.featureMap = Collections.unmodifiableMap(map);
    }

    /**
     * Returns the current active LicenseKey that is used in the current configuration.
     *
     * @return LicenseKey
     */
    public @Nonnull LicenseInfo getCurrent() {
        return activeLicense;
    }

    /**
     * Check if exists a valid license information of this feature.
     *
     * @param feature the id of the feature
     * @return true if a valid key exist
     */
    public boolean hasValidLicenseFor(String feature) {
        LicenseInfo licenseInfo = featureMap.get(feature);
        // A mapped license is checked for validity again at query time.
        return licenseInfo != null && licenseInfo.isValid();
    }

    /**
     * Returns all known LicenseKeys.
     *
     * @return list of all configured LicenseKeys.
     */
    public @Nonnull List<LicenseInfo> getAll() {
        return licenseList;
    }

    /**
     * Returns all known features and the associated LicenseKeys.
     *
     * @return map of the features to their LicenseKeys.
     */
    public @Nonnull Map<String, LicenseInfo> getAllFeatures() {
        return featureMap;
    }

}
