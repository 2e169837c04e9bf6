/*
 * Resolves the preferences node at a fixed path under either the system or the user root, the
 * system node only when ConfigurationManager reports the scope readable and, for a node that does
 * not exist yet, writable. Any other scope value is rejected with IllegalArgumentException.
 */
package com.inet.config;

import com.inet.lib.util.PreferencesUtils;
import com.inet.logging.LogManager;
import com.inet.persistence.spi.MacPreferencesWrapper;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Stores the configuration into the node preferences area.
 */
public class NodePreferencesProvider implements PreferencesProvider {

    private final String nodePath;

    /**
     * A new provider for the give path.
     * 
     * @param nodePath the series of node name strings to the parent's root node path.
     */
    public NodePreferencesProvider(String nodePath) {
        this.nodePath = nodePath;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Preferences getRootForScope(int scope) throws SecurityException {
        // An existing system node is returned when readable; a missing one is created by node()
        // only if the scope is writable. Not readable, not writable, or a BackingStoreException
        // all end in the SecurityException below.
        if (scope == BaseConfiguration.SCOPE_SYSTEM) {
            if (isReadable(scope)) {
                // under the lock of the access checks, which create and remove the node if it does not exist yet
                synchronized (MacPreferencesWrapper.LOCK) {
                    try {
                        Preferences sysPrefs = PreferencesUtils.systemRoot();
                        if (sysPrefs.nodeExists(nodePath)) {
                            return sysPrefs.node(nodePath);
                        }
                        if (isWriteable(scope)) {
                            LogManager.getConfigLogger().info("Preferences node created: " + nodePath);
                            return sysPrefs.node(nodePath);
                        }
                    } catch (BackingStoreException ex) {
                        LogManager.getConfigLogger().error(ex);
                    }
                }
            }
            throw new SecurityException("cannot read from system prefs");
        } else if (scope == BaseConfiguration.SCOPE_USER) {
            synchronized (MacPreferencesWrapper.LOCK) {
                // The user node is created on demand by node(), with no access check.
                return PreferencesUtils.userRoot().node(nodePath);
            }
        }
        throw new IllegalArgumentException("trying to sync to non-persistent scope " + scope);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReadable(int scope) {
        // Both checks delegate to ConfigurationManager's static rules, which the system branch
        // above relies on.
        return ConfigurationManager.isReadable(scope);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWriteable(int scope) {
        return ConfigurationManager.isWriteable(scope);
    }
}
