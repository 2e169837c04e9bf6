package com.inet.usersandgroups.api;

import com.inet.classloader.I18nMessages;
import com.inet.http.servlet.ClientLocale;

/**
 * Provides a convenient way to retrieve the display names for fields which are defined under the `field.[fieldKey]`
 * key in the given messages.
 */
public class FieldDisplayNameProvider {

    /**
     * Retrieves the display name for a field that is defined under the key `field.[fieldKey]` in the given messages,
     * using the locale of the current thread.
     *
     * @param messages the messages to read the display name from. Must not be null.
     * @param fieldKey the key of the field to retrieve the display name for
     * @return the display name of the field
     */
    public static String getDisplayNameFor( I18nMessages messages, String fieldKey ) {
        // For fieldKey "email" the lookup key is "field.email". The locale comes from the current
        // thread, not the server default.
        String propertyKey = "field." + fieldKey;
        return messages.getMsg( ClientLocale.getThreadLocale(), propertyKey );
    }
}
