/*
 * Entry point to the server's configurations, combining a lazily created singleton with static
 * helpers for scopes and run modes. getInstance creates a ServerConfigurationManager once, using a
 * check outside and inside a lock, and registers its plugin listener with ServerPluginManager. The
 * scope helpers map the constants 1, 2 and 4 to names and access checks; System and User are
 * delegated to PreferencesUtils on one preferences path, and Temp is always allowed. The recovery
 * and help center flags and the recovery configuration name are static fields set by plain
 * setters, and the abstract methods define storing, copying, importing, switching and the listener
 * and migrator lists.
 */
package com.inet.config;

import com.inet.lib.util.PreferencesUtils;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages the named configurations of the server in the scopes System (1), User (2) and Temp (4) and holds the
 * current configuration.
 */
public abstract class ConfigurationManager
{

    /** The name of the default configuration. */
    public static final String NAME_DEFAULT = "Default";

    /** Set to true as soon as a configuration manager was created. */
    public static boolean      ISINIT;

    /**
     * The preferences node passed to PreferencesUtils for the read and write checks of the System
     * and User scopes.
     */
    private static final String PREFERENCES_PATH = "/com/inet/report/config/cc";

    /**
     * Only assigned inside the synchronized block of getInstance.
     */
    private static ConfigurationManager instance;

    /**
     * Read and written without synchronization by isRecoveryMode and setRecoveryMode.
     */
    private static boolean     recoveryMode;

    /**
     * Read and written without synchronization by isHelpCenterMode and setHelpCenterMode.
     */
    private static boolean     helpCenterMode;

    /**
     * Stored as given by setRecoveryConfiguration; its format is not checked here.
     */
    private static String      recoveryConfiguration;

    /**
     * Returns the configuration manager of this server. The first call creates a {@link ServerConfigurationManager}
     * and registers its plugin listener.
     * @return the instance
     */
    public static @Nonnull ConfigurationManager getInstance()
    {
        // Once the instance exists, this path returns it without taking the lock, and the local
        // keeps the check and the return on the same reference.
        ConfigurationManager manager = instance;
        if( manager == null )
        {
            synchronized( ConfigurationManager.class )
            {
                // Second check inside the lock: of two threads that both saw null, the second
                // finds the instance the first created, so only one ServerConfigurationManager is
                // built.
                manager = instance;
                if( manager == null )
                {
                    ServerConfigurationManager scm = new ServerConfigurationManager();
                    // The instance is published before the plugin listener is registered, so a
                    // call to getInstance on the same thread during registration returns it
                    // instead of building another.
                    instance = manager = scm;
                    ServerPluginManager.getInstance().register( ServerPluginManagerListener.class, scm.pluginListener );
                }
            }
        }
        return manager;
    }

    /**
     * Returns the display name of a scope.
     * @param scope 1, 2 or 4
     * @return "System", "User" or "Temp"
     */
    public static @Nonnull String getScopeName( int scope )
    {
        // Example: an unknown scope such as 8 gives the text "8" rather than a name.
        switch( scope )
        {
            case BaseConfiguration.SCOPE_SYSTEM:
                return "System";
            case BaseConfiguration.SCOPE_USER:
                return "User";
            case BaseConfiguration.SCOPE_TEMP:
                return "Temp";
            default:
                return String.valueOf( scope );
        }
    }

    /**
     * Checks if the configurations of the scope can be read.
     * @param scope the scope
     * @return true, if readable
     */
    public static boolean isReadable( int scope )
    {
        // Scopes other than System and User are readable only if they equal Temp; for example 4
        // gives true and 3 gives false.
        switch( scope )
        {
            case BaseConfiguration.SCOPE_SYSTEM:
                return PreferencesUtils.isSystemReadable( PREFERENCES_PATH );
            case BaseConfiguration.SCOPE_USER:
                return PreferencesUtils.isUserReadable( PREFERENCES_PATH );
            default:
                return scope == BaseConfiguration.SCOPE_TEMP;
        }
    }

    /**
     * Checks if the configurations of the scope can be written.
     * @param scope the scope
     * @return true, if writable
     */
    public static boolean isWriteable( int scope )
    {
        // Same rule as isReadable for writing: Temp is always writable, and any other unknown
        // scope is not.
        switch( scope )
        {
            case BaseConfiguration.SCOPE_SYSTEM:
                return PreferencesUtils.isSystemWriteable( PREFERENCES_PATH );
            case BaseConfiguration.SCOPE_USER:
                return PreferencesUtils.isUserWriteable( PREFERENCES_PATH );
            default:
                return scope == BaseConfiguration.SCOPE_TEMP;
        }
    }

    /**
     * @return true, if the server runs as recovery manager
     */
    public static boolean isRecoveryMode()
    {
        return recoveryMode;
    }

    /**
     * @param mode true, if the server runs as recovery manager
     */
    public static void setRecoveryMode( boolean mode )
    {
        recoveryMode = mode;
    }

    /**
     * @return true, if the server runs as help center
     */
    public static boolean isHelpCenterMode()
    {
        return helpCenterMode;
    }

    /**
     * @param mode true, if the server runs as help center
     */
    public static void setHelpCenterMode( boolean mode )
    {
        helpCenterMode = mode;
    }

    /**
     * @return the configuration that the recovery manager works on, as "Scope/Name", or null
     */
    public static @Nullable String getRecoveryConfiguration()
    {
        return recoveryConfiguration;
    }

    /**
     * @param configuration the configuration that the recovery manager works on, as "Scope/Name"
     */
    public static void setRecoveryConfiguration( @Nullable String configuration )
    {
        // Stored as passed, without checks; getRecoveryConfiguration returns it unchanged.
        recoveryConfiguration = configuration;
    }

    /**
     * Copies a configuration.
     * @param srcScope scope of the source
     * @param srcName name of the source
     * @param destScope scope of the new configuration
     * @param destName name of the new configuration
     * @throws SecurityException if the scope is not accessible
     */
    public abstract void copy( int srcScope, String srcName, int destScope, String destName ) throws SecurityException;

    /**
     * Creates a new, empty configuration.
     * @param scope the scope
     * @param name the name
     * @return the configuration
     * @throws SecurityException if the scope is not accessible
     */
    public abstract @Nonnull Configuration create( int scope, String name ) throws SecurityException;

    /**
     * Deletes a configuration.
     * @param config the configuration
     * @throws SecurityException if the scope is not accessible
     */
    public abstract void delete( Configuration config ) throws SecurityException;

    /**
     * Deletes a configuration.
     * @param scope the scope
     * @param name the name
     * @throws SecurityException if the scope is not accessible
     */
    public abstract void delete( int scope, String name ) throws SecurityException;

    /**
     * Writes a configuration as properties.
     * @param srcScope the scope
     * @param srcName the name
     * @param out the target
     * @throws SecurityException if the scope is not accessible
     * @throws IOException if writing fails
     */
    public abstract void exportToStream( int srcScope, String srcName, OutputStream out ) throws SecurityException, IOException;

    /**
     * Reads a configuration from properties, replacing one with the same name.
     * @param destScope the scope
     * @param destName the name
     * @param in the properties
     * @throws SecurityException if the scope is not accessible
     * @throws IOException if reading fails
     */
    public abstract void importFromStream( int destScope, String destName, InputStream in ) throws SecurityException, IOException;

    /**
     * Returns a configuration.
     * @param scope the scope
     * @param name the name
     * @return the configuration or null if it does not exist
     * @throws SecurityException if the scope is not accessible
     */
    public abstract @Nullable Configuration get( int scope, String name ) throws SecurityException;

    /**
     * Returns all configurations of the scopes.
     * @param scope a bit set of scopes
     * @return the configurations
     */
    public abstract Configuration[] getAll( int scope );

    /**
     * Stores a configuration under a name or deletes it with null.
     * @param scope the scope
     * @param name the name
     * @param src the content or null
     * @throws SecurityException if the scope is not accessible
     */
    public abstract void put( int scope, String name, Configuration src ) throws SecurityException;

    /**
     * Renames a configuration.
     * @param srcScope scope of the source
     * @param srcName name of the source
     * @param destScope new scope
     * @param destName new name
     * @throws SecurityException if the scope is not accessible
     */
    public abstract void rename( int srcScope, String srcName, int destScope, String destName ) throws SecurityException;

    /**
     * @return the current configuration
     */
    public abstract @Nonnull Configuration getCurrent();

    /**
     * Sets the current configuration.
     * @param config the configuration, null loads the default
     */
    public abstract void setCurrent( Configuration config );

    /**
     * Uses the properties as a temporary current configuration.
     * @param props the properties
     * @return the configuration
     */
    public abstract Configuration setTemporaryProperties( Properties props );

    /**
     * Uses the properties from the URL as a temporary current configuration.
     * @param propsURL the properties
     * @return the configuration
     * @throws IOException if reading fails
     */
    public abstract Configuration setTemporaryPropertiesFromURL( URL propsURL ) throws IOException;

    /**
     * @return the IP addresses of this host
     */
    public abstract InetAddress[] getAvailableIPAddresses();

    /**
     * @param listener listener for configuration changes
     */
    public abstract void addConfigurationChangeListener( ConfigurationChangeListener listener );

    /**
     * @param listener listener for configuration changes
     */
    public abstract void removeConfigurationChangeListener( ConfigurationChangeListener listener );

    /**
     * Adds a migrator and runs it for the configurations already migrated.
     * @param migrator the migrator
     */
    public abstract void addConfigurationMigrator( ConfigurationMigrator migrator );

    /**
     * @param migrator the migrator
     */
    public abstract void removeConfigurationMigrator( ConfigurationMigrator migrator );

    /**
     * Stops the background work of the manager.
     */
    public abstract void stopImpl();
}
