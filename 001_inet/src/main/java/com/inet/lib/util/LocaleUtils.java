/*
 * Parses locale strings written with underscores or hyphens into a Locale. Separately, it
 * validates the strict underscore form and reports the first faulty part as text.
 */
package com.inet.lib.util;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper for locale strings in the form that {@link Locale#toString()} writes, for example "de", "de_DE" or "zh_TW".
 */
public class LocaleUtils {

    /**
     * No instances.
     */
    private LocaleUtils() {
    }

    /**
     * Create a locale from a locale string like "de", "de_DE" or "de_DE_variant". A "-" is accepted in place of "_".
     *
     * @param localeString the locale string
     * @return the locale
     */
    @Nonnull
    public static Locale valueOf( @Nonnull String localeString ) {
        // Splitting into at most three parts keeps any further underscores in the variant, and the
        // positive limit keeps trailing empty parts. For example, de_DE_a_b yields variant a_b,
        // and en-US becomes en_US, which is language en and country US.
        String[] parts = localeString.trim().replace( '-', '_' ).split( "_", 3 );
        switch( parts.length ) {
            case 1:
                return Locale.of( parts[0] );
            case 2:
                return Locale.of( parts[0], parts[1] );
            default:
                return Locale.of( parts[0], parts[1], parts[2] );
        }
    }

    /**
     * Check if a string is a valid locale string: a language of 2 or 3 lower case letters, optionally followed by
     * "_" and a country of 2 upper case letters or 3 digits, and optionally by "_" and a variant.
     *
     * @param localeString the string to check
     * @return null if it is valid, else the reason why it is not
     */
    @Nullable
    public static String checkLocaleString( @Nullable String localeString ) {
        if( localeString == null || localeString.isEmpty() ) {
            return "Empty locale";
        }
        // Unlike valueOf, this neither trims nor accepts a hyphen, so de-DE fails the language
        // check as a whole.
        String[] parts = localeString.split( "_", 3 );
        if( !parts[0].matches( "[a-z]{2,3}" ) ) {
            return "Invalid language '" + parts[0] + "' in locale '" + localeString + "'";
        }
        // An empty country passes only when a variant follows, as in de__POSIX. The string de_
        // splits into de and an empty country and is rejected. Numeric areas such as 419 pass.
        if( parts.length > 1 && !parts[1].matches( "[A-Z]{2}|[0-9]{3}" ) && !( parts.length > 2 && parts[1].isEmpty() ) ) {
            return "Invalid country '" + parts[1] + "' in locale '" + localeString + "'";
        }
        // The variant may contain underscores because the split left them in the third part.
        if( parts.length > 2 && !parts[2].matches( "[0-9A-Za-z_]+" ) ) {
            return "Invalid variant '" + parts[2] + "' in locale '" + localeString + "'";
        }
        return null;
    }
}
