package com.inet.lib.util;

/**
 * Switch for the development mode with additional checks. It is set with the system property "debug".
 */
public class DebugUtils {

    /**
     * True if the development mode with additional checks is active.
     */
    public static final boolean DEBUG = Boolean.getBoolean( "debug" );

    /**
     * No instances.
     */
    private DebugUtils() {
    }
}
