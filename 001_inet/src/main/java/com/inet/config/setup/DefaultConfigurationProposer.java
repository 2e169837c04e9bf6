package com.inet.config.setup;

import com.inet.config.ConfigurationUtils;
import com.inet.lib.core.OS;
import com.inet.lib.util.PreferencesUtils;

import java.util.Optional;

/**
 * A class which supports in obtaining default configuration information.
 * On Windows systems, this class checks whether the system preferences are
 * writeable to propose the system scope for removal. Other systems don't need
 * this treatment.
 */
public class DefaultConfigurationProposer {

    private final String defaultConfigName;

    /**
     * Create new DefaultConfigurationProposer.
     * 
     * @param defaultConfigName relative name of default configuration
     */
    public DefaultConfigurationProposer(String defaultConfigName) {
        this.defaultConfigName = defaultConfigName;
    }

    /**
     * Propose default scope.
     *
     * @return proposed scope
     */
    public Optional<ConfigInfo> proposeDefaultConfiguration() {
        int scope = getDefaulConfigScope(defaultConfigName);
        // A default scope of 4 gives no proposal at all, so callers must handle the empty result.
        if (scope == 4) {
            return Optional.empty();
        }
        return Optional.of(new ConfigInfo(scope, defaultConfigName));
    }

    /**
     * Protected so a subclass can supply the scope without going through ConfigurationUtils.
     */
    protected int getDefaulConfigScope(String configName) {
        return ConfigurationUtils.getDefaultConfigScope(configName);
    }

    /**
     * Propose configuration to uninstall. This method is same to
     * {@link #proposeDefaultConfiguration()} method for non-Windows
     * systems. On Windows systems the system scope is proposed if the
     * system preferences are writeable.
     *
     * @return proposed scope
     */
    public Optional<ConfigInfo> proposeDefaultConfigurationToUninstall() {

        // On Windows, writeable system preferences at this node override the default lookup and
        // always propose scope 1. Elsewhere, or when the node is not writeable, this falls back to
        // proposeDefaultConfiguration.
        if (OS.isWindows() && PreferencesUtils.isSystemWriteable("/com/inet/report/config/cc")) {
            return Optional.of(new ConfigInfo(1, defaultConfigName));
        }
        return proposeDefaultConfiguration();
    }

}
