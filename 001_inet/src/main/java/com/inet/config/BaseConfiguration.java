/*
 * Stores configuration values in a BackingStore identified by a scope and a name, and turns store
 * failures (IllegalStateException, BackingStoreException) into debug log entries plus default
 * results instead of exceptions. Each write that changes something also refreshes a "timestamp"
 * entry in the store and the timestamp field, then tells the ConfigurationManager which keys
 * changed; clear fires a change event with code 6 instead. The timestamp entry is hidden from
 * getProperties and ignored by isEmpty, so it never counts as a user value. Configurations of
 * temporary scope return from flush and sync without touching the store.
 */
package com.inet.config;

import com.inet.logging.LogManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.BackingStoreException;

import javax.annotation.Nullable;

/**
 * A default implementation of the configuration interface for backend system.
 */
class BaseConfiguration implements Configuration {

    /**
     * The system scope of a configuration.
     */
    public static final int SCOPE_SYSTEM = 1;

    /**
     * The user scope of a configuration.
     */
    public static final int SCOPE_USER = 2;

    /**
     * Temporary configuration that should only stay in memory.
     * 
     */
    public static final int SCOPE_TEMP = 4;

    /**
     * A temporary copy of a configuration
     *
     */
    public static final String NAME_TEMP = "<temp copy>";

    /**
     * A list of properties that are not included in {@link #getProperties()}.
     */
    private final static ArrayList<String> ignoredProperties = new ArrayList<String>();
    static {
        // The timestamp entry is bookkeeping written by put and putAll, so getProperties strips it
        // from the snapshot it returns.
        ignoredProperties.add("timestamp");
    }

    /**
     * Holds all persisted values; TempConfiguration passes null here and keeps its own storage,
     * which is why flush and sync return early for SCOPE_TEMP.
     */
    private BackingStore store;
    private final String name;
    private final int scope;
    /**
     * Milliseconds of the last write, set together with the stored timestamp entry by put and
     * putAll; protected so subclasses can update it the same way.
     */
    protected long timestamp;

    /**
     * Create a configuration.
     * 
     * @param backingStore the backing store
     * @param scope the scope
     * @param name the name
     * 
     */
    public BaseConfiguration(BackingStore backingStore, int scope, String name) {
        this.name = name;
        this.scope = scope;
        this.store = backingStore;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getScope() {
        return scope;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String get(String key) {
        try {
            // A null default makes the result null when the key is absent, and a store that throws
            // IllegalStateException also yields null through the catch below.
            return store.get(key, null);
        } catch (IllegalStateException ex) {
            LogManager.getConfigLogger().debug(ex);
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String get(String key, String def) {
        try {
            return store.get(key, def);
        } catch (IllegalStateException ex) {
            LogManager.getConfigLogger().debug(ex);
            return def;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void put(String key, String value) {
        // Compares with the current value so that an unchanged write, including null over an
        // absent key, touches neither the store nor the timestamp and fires no event.
        String currentValue = store.get(key, null);
        if (value == null ? currentValue == null : value.equals(currentValue)) {
            return;
        }
        // A null value deletes the key rather than storing null.
        if (value == null) {
            store.remove(key);
        } else {
            store.put(key, value);
        }
        // The assignment inside the call keeps the field and the stored timestamp entry identical.
        store.put("timestamp", String.valueOf(timestamp = System.currentTimeMillis()));
        // A null key still updates the timestamp but fires no modification event.
        if (key != null) {
            fireModificationEvent(Arrays.asList(key));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Properties getProperties() {
        Properties properties = new Properties();
        try {
            // The inner catch lets a failing keys() call still end in an empty Properties instead
            // of an exception; the outer catch covers IllegalStateException from any store access.
            try {
                String[] keys = store.keys();
                for (String key : keys) {
                    // Missing values read as an empty string, since Properties cannot hold null.
                    properties.put(key, store.get(key, ""));
                }
            } catch (BackingStoreException ex) {
                LogManager.getConfigLogger().debug(ex);
            }
            for (String property : ignoredProperties) {
                properties.remove(property);
            }

        } catch (IllegalStateException ex) {
            LogManager.getConfigLogger().debug(ex);
        }
        return properties;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return ConfigurationUtils.toDisplayString(getScope(), getName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putAll(Map properties) {
        // Unlike put, every entry is written without comparing to its current value, and the
        // timestamp update and event happen even when the map is empty; keys and values are cast
        // to String.
        List<String> propertiesList = new ArrayList();
        for (Object key : properties.keySet()) {
            store.put((String) key, (String) properties.get(key));
            // Null keys are still written but left out of the list handed to listeners.
            if (key != null) {
                propertiesList.add((String) key);
            }
        }
        store.put("timestamp", String.valueOf(timestamp = System.currentTimeMillis()));
        fireModificationEvent(propertiesList);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public void putAll(Map properties, boolean importDatasources) {
        // The flag is ignored; the call only logs the deprecation and delegates.
        LogManager.deprecatedMessage();
        putAll(properties);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return get("config.description");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDescription(String description) {
        put("config.description", description);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        // Equality needs the same runtime class, scope, name and property set, and getProperties
        // leaves out the timestamp, so two configurations that differ only in last write time are
        // equal.
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Configuration other = (Configuration) obj;
        return other.getScope() == getScope() && other.getName().equals(getName())
            && other.getProperties().equals(getProperties());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo(Object config) {
        // Orders by name only; any other object is compared by its toString, e.g. a configuration
        // named "b" against the String "a" gives a positive result.
        if (config instanceof Configuration) {
            return getName().compareTo(((Configuration) config).getName());
        }
        return getName().compareTo(config.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        try {
            // The event fires only after the store was cleared; on BackingStoreException nothing
            // is fired.
            store.clear();
            fireEvent(6);
        } catch (BackingStoreException ex) {
            LogManager.getConfigLogger().debug(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty() {
        try {
            String[] keys = store.keys();
            // A store holding only the timestamp entry counts as empty: keys {"timestamp"} give
            // true, while {"timestamp", "a"} give false.
            return keys.length == 0 || keys.length == 1 && "timestamp".equals(keys[0]);
        } catch (BackingStoreException ex) {
            LogManager.getConfigLogger().debug(ex);
            // A store that cannot be read reports itself as empty rather than throwing.
            return true;
        } catch (IllegalStateException ex) {
            LogManager.getConfigLogger().debug(ex);
            return true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws BackingStoreException {
        // temporary configurations have no store to flush or sync
        if (getScope() == SCOPE_TEMP) {
            return;
        }
        store.flush();
    }

    /**
     * Synchronizes the backing store, except for temporary configurations.
     * @throws BackingStoreException if the backing store fails
     */
    void sync() throws BackingStoreException {
        if (getScope() == SCOPE_TEMP) {
            return;
        }
        store.sync();
    }

    /**
     * Fires a configuration change event.
     * @param event the event type
     */
    protected void fireEvent(int event) {
        ((ConfigurationManagerImplBase) ConfigurationManager.getInstance()).fireConfigurationChangeEvent(this, event);
    }

    /**
     * Fires a modification event for the changed keys.
     * @param changedKeys the changed keys
     */
    protected void fireModificationEvent(List<String> changedKeys) {
        ((ConfigurationManagerImplBase) ConfigurationManager.getInstance()).fireModificationEvent(this, changedKeys,
            true);
    }

}
