package com.inet.config;

import java.util.prefs.Preferences;

/**
 * Access to the root {@link Preferences} of the configurations of a scope.
 */
public interface PreferencesProvider
{

    /**
     * @param scope 1 System or 2 User
     * @return the node that holds the configurations
     * @throws SecurityException if the scope is not accessible
     */
    Preferences getRootForScope( int scope ) throws SecurityException;

    /**
     * @param scope the scope
     * @return true, if readable
     */
    boolean isReadable( int scope );

    /**
     * @param scope the scope
     * @return true, if writable
     */
    boolean isWriteable( int scope );
}
