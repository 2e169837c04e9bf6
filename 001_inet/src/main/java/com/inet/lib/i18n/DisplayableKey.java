package com.inet.lib.i18n;

/**
 * A key with a localized display name.
 *
 * @param <K> the type of the key
 */
public interface DisplayableKey<K> {

    /**
     * Get the key.
     *
     * @return the key
     */
    K getKey();

    /**
     * Get the localized display name of the key.
     *
     * @return the display name
     */
    String getDisplayName();
}
