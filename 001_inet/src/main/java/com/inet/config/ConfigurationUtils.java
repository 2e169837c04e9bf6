/*
 * Helpers that name configurations as "Scope/Name" and choose the scope for a configuration name;
 * getDefaultConfigScope prefers a scope where the configuration already exists over one that is
 * merely writable.
 */
package com.inet.config;

import javax.annotation.Nonnull;

/**
 * Helpers for the names and scopes of configurations.
 */
public class ConfigurationUtils
{

    /**
     * Describes a configuration for the event log.
     * @param scope the scope
     * @param name the name
     * @return "Scope/Name"
     */
    public static @Nonnull String describe( int scope, String name )
    {
        // Uses the same text as toDisplayString, so log entries and display names agree.
        return toDisplayString( scope, name );
    }

    /**
     * @param scope the scope
     * @param name the name
     * @return "Scope/Name", e.g. "User/Default"
     */
    public static @Nonnull String toDisplayString( int scope, String name )
    {
        // Example: scope 2 and "Default" give "User/Default"; an unknown scope 8 gives
        // "8/Default".
        return ConfigurationManager.getScopeName( scope ) + '/' + name;
    }

    /**
     * Returns the scope to use for a configuration: System if it exists there and is readable, else User if it exists
     * there, else the first writable scope, else Temp.
     * @param name the name of the configuration
     * @return 1, 2 or 4
     */
    public static int getDefaultConfigScope( String name )
    {
        ConfigurationManager manager = ConfigurationManager.getInstance();
        // The existence checks come first, System before User, and each only if that scope is
        // readable. Example: no configuration named X in either scope, System not writable, User
        // writable, gives 2.
        if( ConfigurationManager.isReadable( BaseConfiguration.SCOPE_SYSTEM ) && exists( manager, BaseConfiguration.SCOPE_SYSTEM, name ) )
        {
            return BaseConfiguration.SCOPE_SYSTEM;
        }
        if( ConfigurationManager.isReadable( BaseConfiguration.SCOPE_USER ) && exists( manager, BaseConfiguration.SCOPE_USER, name ) )
        {
            return BaseConfiguration.SCOPE_USER;
        }
        if( ConfigurationManager.isWriteable( BaseConfiguration.SCOPE_SYSTEM ) )
        {
            return BaseConfiguration.SCOPE_SYSTEM;
        }
        if( ConfigurationManager.isWriteable( BaseConfiguration.SCOPE_USER ) )
        {
            return BaseConfiguration.SCOPE_USER;
        }
        // Temp is the result when neither persistent scope is writable and the name exists in no
        // readable scope.
        return BaseConfiguration.SCOPE_TEMP;
    }

    private static boolean exists( ConfigurationManager manager, int scope, String name )
    {
        try
        {
            // A SecurityException counts as absent, so the search moves on to the next scope
            // instead of failing.
            return manager.get( scope, name ) != null;
        }
        catch( SecurityException e )
        {
            return false;
        }
    }
}
