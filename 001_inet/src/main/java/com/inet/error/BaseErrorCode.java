/*
 * Numbers the core's failures and turns each into a localized text. getMsg looks the constant's
 * name up as a key in the bundle com.inet.error.i18n.ErrorCodes for the default locale, then fills
 * the pattern's placeholders with the parameters through MessageFormat.
 */
package com.inet.error;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The error codes of the core.
 */
public enum BaseErrorCode implements ErrorCode {
    /** The user must log in. */
    UserLoginRequired(1),
    /** The current session has no user. */
    UserNotLoggedIn(2),
    /** The user has not the needed permission. */
    forbidden(3),
    /** A path is not valid. */
    IllegalPath(4),
    /** Access is denied or the file does not exist. */
    AccessDeniedOrFileNotExists(5);

    /**
     * Fixed per constant and returned by getErrorCodeNumber, e.g. 5 for
     * AccessDeniedOrFileNotExists.
     */
    private final int number;

    /**
     * Creates an error code.
     * @param number the number of the error code
     */
    private BaseErrorCode( int number ) {
        this.number = number;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getErrorCodeNumber() {
        return number;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMsg( Object... params ) {
        String pattern;
        try {
            pattern = ResourceBundle.getBundle( "com.inet.error.i18n.ErrorCodes", Locale.getDefault(), BaseErrorCode.class.getClassLoader() ).getString( name() );
        } catch( MissingResourceException e ) {
            // Without a bundle or key the bare constant name becomes the pattern; an enum name
            // holds no placeholders, so the parameters are dropped.
            pattern = name();
        }
        return MessageFormat.format( pattern, params );
    }
}
