/*
 * Keeps configuration values in an in-memory Properties object instead of the inherited backing
 * store, and overrides reading, writing, clearing and the emptiness check to use it. Writes
 * refresh a "timestamp" entry and the inherited timestamp field and report the changed keys
 * through the inherited modification event, while getProperties and isEmpty ignore the timestamp
 * as the base class does. The scope is fixed to SCOPE_TEMP, so the inherited flush and sync return
 * without touching the null store.
 */
package com.inet.config;

import com.inet.logging.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An implementation of the configuration interface without any backing store
 *
 */
public class TempConfiguration extends BaseConfiguration implements Comparable {

    /**
     * The only storage for this instance; the super constructor receives a null store.
     */
    private java.util.Properties properties = new java.util.Properties();

    /**
     * create new configuration instance.
     *
     * @param name the name of the temp configuration instance.
     */
    public TempConfiguration(String name) {
        super(null, SCOPE_TEMP, name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getScope() {
        return SCOPE_TEMP;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String get(String key) {
        return properties.getProperty(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String get(String key, String def) {
        return properties.getProperty(key, def);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void put(String key, String value) {
        // Unlike the base class, nothing is compared with the current value, so an unchanged write
        // still updates the timestamp and fires an event.
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
        // Writing the timestamp key itself does not cause a second timestamp update.
        if (!key.equals("timestamp")) {
            properties.put("timestamp", String.valueOf(timestamp = System.currentTimeMillis()));
        }
        // The anonymous list subclass carries just the written key.
        fireModificationEvent(new ArrayList<String>() {{
            add(key);
        }});
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public java.util.Properties getProperties() {
        // Cloning lets the timestamp be removed from the result without touching the stored
        // values, and callers get a snapshot.
        java.util.Properties clone = (java.util.Properties) properties.clone();
        clone.remove("timestamp");
        return clone;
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
        // Copies all entries and then stamps the time; the event lists every key of the given map,
        // including keys whose values did not change.
        this.properties.putAll(properties);
        this.properties.put("timestamp", String.valueOf(timestamp = System.currentTimeMillis()));
        List<String> propertiesList = new ArrayList();
        for (Object key : properties.keySet()) {
            propertiesList.add((String) key);
        }
        fireModificationEvent(propertiesList);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public void putAll(Map properties, boolean importDatasources) {
        LogManager.deprecatedMessage();
        putAll(properties);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes by name only, which fits equals because equal configurations always have equal
        // names.
        return getName().hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo(Object config) {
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
        // The key list is taken before clearing so listeners learn which keys disappeared; the
        // timestamp key is left out of it.
        List<String> propertiesList = new ArrayList();
        for (Object key : properties.keySet()) {
            propertiesList.add((String) key);
        }
        propertiesList.remove("timestamp");
        properties.clear();
        fireModificationEvent(propertiesList);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty() {
        // As in the base class, a store holding only the timestamp entry counts as empty.
        return properties.isEmpty() || (properties.size() == 1 && properties.containsKey("timestamp"));
    }
}
