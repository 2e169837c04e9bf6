/*
 * Gives the server one lazily created storage object and defines what such a storage offers:
 * entries addressed by path, events and locks across server nodes, and storage for search indexes
 * and event logs. getInstance builds a FilePersistence on first use, in the folder that
 * getAppDataFolder finds from the system property, the recovery configuration or the current
 * configuration. Later calls return the same object. The folder is therefore fixed by the first
 * call, and configuration changes made afterwards do not move it.
 */
package com.inet.persistence;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.setup.ConfigInfo;
import com.inet.config.setup.FullConfigurationNameParser;
import com.inet.logging.LogManager;
import com.inet.persistence.file.FilePersistence;
import com.inet.persistence.file.FilePersistenceFactory;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.ServerLock;

import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The storage of the server data. This server stores its data as files in the app data folder.
 */
public abstract class Persistence
{

    /**
     * Stays null until the first successful getInstance call, then holds the shared instance.
     */
    private static Persistence instance;

    /**
     * Returns the persistence of the server. Its folder is the system property "AppDataPath" if set, else the app data
     * folder of the configuration: the recovered configuration in recovery mode, else the current configuration.
     * @return the instance
     */
    public static @Nonnull Persistence getInstance()
    {
        // The field is read once into a local, so the unlocked check and the return use the same
        // value.
        Persistence persistence = instance;
        if( persistence == null )
        {
            synchronized( Persistence.class )
            {
                // Checked again under the lock because another thread may have created the
                // instance between the first check and entering the block. Without this check, two
                // instances could be built.
                persistence = instance;
                if( persistence == null )
                {
                    instance = persistence = new FilePersistence( getAppDataFolder().toPath() );
                }
            }
        }
        return persistence;
    }

    /**
     * Returns the persistence with the data of the configuration that the recovery manager works on. It is the same as
     * {@link #getInstance()}, which already uses that configuration in recovery mode.
     * @return the instance
     */
    public static @Nonnull Persistence getRecoveryEnabledInstance()
    {
        return getInstance();
    }

    private static File getAppDataFolder()
    {
        String appDataPath = System.getProperty( "AppDataPath" );
        // An empty property counts as unset and falls through to the configuration.
        if( appDataPath != null && !appDataPath.isEmpty() )
        {
            return new File( appDataPath );
        }
        Configuration config = null;
        if( ConfigurationManager.isRecoveryMode() )
        {
            // The recovery configuration name is parsed into a scope and a name. If parsing fails
            // or no such configuration exists, config stays null and the current configuration is
            // used below.
            ConfigInfo info = new FullConfigurationNameParser().parseFullConfigName( ConfigurationManager.getRecoveryConfiguration() ).orElse( null );
            config = info == null ? null : ConfigurationManager.getInstance().get( info.scope(), info.name() );
        }
        if( config == null )
        {
            config = ConfigurationManager.getInstance().getCurrent();
        }
        // Falls back to the id "inetcore" when no core plugin id is known.
        String corePluginId = ServerPluginManager.getInstance().getCorePluginId();
        try
        {
            return new FilePersistenceFactory( corePluginId == null ? "inetcore" : corePluginId, ConfigurationManager.getScopeName( config.getScope() ),
                                               config.getName(), config.get( ConfigKey.APP_DATA_PATH ), LogManager.getConfigLogger() ).getPersistenceFolder();
        }
        catch( IOException e )
        {
            // A folder that cannot be determined becomes an unchecked exception. getInstance then
            // fails before assigning the instance, so the field stays null and the next call tries
            // again.
            throw new IllegalStateException( e );
        }
    }

    /**
     * @return true, the data is stored in files
     */
    public static boolean isFilePersistence()
    {
        return true;
    }

    /**
     * Returns the root of the Java preferences.
     * @param userRoot true for the user root, false for the system root
     * @return the root
     */
    public static @Nonnull Preferences getPreferences( boolean userRoot )
    {
        return userRoot ? Preferences.userRoot() : Preferences.systemRoot();
    }

    /**
     * Returns the entry for a path. The entry does not need to exist.
     * @param path the path, segments separated by "/"
     * @return the entry
     * @throws IllegalArgumentException if a segment is not a legal name
     */
    public abstract @Nonnull PersistenceEntry resolve( @Nonnull String path ) throws IllegalArgumentException;

    /**
     * Registers a listener for the events that other server nodes send.
     * @param listener the listener
     */
    public abstract void registerListener( @Nonnull PersistenceListener<?> listener );

    /**
     * Sends an event to the other server nodes.
     * @param event the event, a JSON data object
     */
    public abstract void sendEvent( @Nonnull Object event );

    /**
     * Tries to get a lock that is held across all server nodes.
     * @param name the name of the lock
     * @return the lock or null if another thread or node holds it
     */
    public abstract @Nullable ServerLock tryLock( @Nonnull String name );

    /**
     * Returns the storage of a search index.
     * @param name the name of the index
     * @param <ID> the type of the ids of the index
     * @return the storage
     */
    public abstract @Nonnull <ID> SearchIndexPersistence<ID> getSearchIndexPersistence( @Nonnull String name );

    /**
     * Returns the storage of an event log.
     * @param name the name of the event log
     * @return the storage
     */
    public abstract @Nonnull EventLogPersistence getEventLogPersistence( @Nonnull String name );
}
