/*
 * Looks up library messages in the LanguageResources bundle for the default locale and falls back
 * to the key itself.
 */
package com.inet.lib.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;

/**
 * Access to the messages of the library in the default locale.
 */
public class Msg {

    /**
     * The name of the message bundle.
     */
    private static final String BUNDLE = "com.inet.lib.i18n.LanguageResources";

    /**
     * No instances.
     */
    private Msg() {
    }

    /**
     * Get a message of the library.
     *
     * @param key the key of the message
     * @return the message, or the key if there is no message for it
     */
    @Nonnull
    public static String getMsg( @Nonnull String key ) {
        try {
            // ResourceBundle caches the bundle between calls. A missing bundle and a missing key
            // both throw MissingResourceException, and both end up returning the key.
            return ResourceBundle.getBundle( BUNDLE ).getString( key );
        } catch( MissingResourceException e ) {
            return key;
        }
    }
}
