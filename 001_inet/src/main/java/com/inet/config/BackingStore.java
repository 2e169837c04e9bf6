package com.inet.config;

import java.util.prefs.BackingStoreException;

/**
 * This interface is similar to {@link java.util.prefs.Preferences} but it contains less methods, allowing more different backing stores.
 */
interface BackingStore {

    /**
     * Get a value from the preference.
     *
     * @param name the name of the value.
     * @param def the default value if the name is not found.
     * @return the value.
     */
    String get(String name, String def);

    /**
     * Set a value of the preference.
     *
     * @param key the name of the value.
     * @param value the value to store.
     */
    void put(String key, String value);

    /**
     * Delete a value from the preference.
     *
     * @param key the name of the value.
     */
    void remove(String key);

    /**
     * Delete all value from the preference node.
     *
     * @throws BackingStoreException if this operation cannot be completed due to a failure in the backing store, or
     *             inability to communicate with it.
     */
    void clear() throws BackingStoreException;

    /**
     * Forces any changes in the contents of this preference node to the persistent store.
     * 
     * @throws BackingStoreException if this operation cannot be completed due to a failure in the backing store, or
     *             inability to communicate with it.
     */
    void flush() throws BackingStoreException;

    /**
     * Ensures that future reads from this preference's backing store reflect any changes that were committed to the
     * persistent store prior to the invocation.
     * 
     * @throws BackingStoreException if this operation cannot be completed due to a failure in the backing store, or
     *             inability to communicate with it.
     */
    void sync() throws BackingStoreException;

    /**
     * Keys stored in this node. No child node will be returned.
     *
     * @return Array of <tt>String</tt> keys.
     * @throws BackingStoreException if this operation cannot be completed due to a failure in the backing store, or
     *             inability to communicate with it.
     */
    String[] keys() throws BackingStoreException;

}
