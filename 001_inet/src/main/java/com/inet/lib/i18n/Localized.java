package com.inet.lib.i18n;

/**
 *  Mark a {@link Throwable} as supporting localized message
 */
public interface Localized {

}
