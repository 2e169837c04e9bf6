/*
 * Works out the folder where the file persistence of one configuration keeps its data, and creates
 * it. The constructor only stores the inputs. Each call to getPersistenceFolder prefers a
 * configured path, or else builds one below the user's home directory, then makes sure the folder
 * exists before logging and returning it.
 */
package com.inet.persistence.file;

import com.inet.logging.Logger;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Determines the app data folder of a configuration for the {@link FilePersistence}.
 */
public class FilePersistenceFactory
{

    private final String corePluginId;

    private final String scope;

    private final String node;

    private final String appDataPath;

    private final Logger logger;

    /**
     * Creates the factory.
     * @param corePluginId the id of the core plugin
     * @param scope "User" or "System"
     * @param node the name of the configuration
     * @param appDataPath the configured app data path or null/empty for the default
     * @param logger logger for the chosen folder
     */
    public FilePersistenceFactory( @Nonnull String corePluginId, @Nonnull String scope, @Nonnull String node, @Nullable String appDataPath,
                                   @Nonnull Logger logger )
    {
        this.corePluginId = corePluginId;
        this.scope = scope;
        this.node = node;
        this.appDataPath = appDataPath;
        this.logger = logger;
    }

    /**
     * Returns the app data folder and creates it if needed: the configured path, else
     * "&lt;user.home&gt;/.&lt;core plugin id&gt;/&lt;scope&gt;/&lt;configuration&gt;".
     * @return the folder
     * @throws IOException if the folder can not be created
     */
    public @Nonnull File getPersistenceFolder() throws IOException
    {
        File folder;
        // A path of only blanks counts as not configured. A configured path is trimmed and made
        // absolute, so a relative one resolves against the process's working directory.
        if( appDataPath != null && !appDataPath.trim().isEmpty() )
        {
            folder = new File( appDataPath.trim() ).getAbsoluteFile();
        }
        else
        {
            // Example: core plugin id "x", scope "User" and node "cfg" give
            // <user.home>/.x/User/cfg; the leading dot before the id is added here.
            folder = new File( System.getProperty( "user.home" ), "." + corePluginId + File.separator + scope + File.separator + node );
        }
        // An existing directory is used as it is. If the path names an existing file, isDirectory
        // is false and mkdirs fails, so that case also ends in the exception.
        if( !folder.isDirectory() && !folder.mkdirs() )
        {
            throw new IOException( "Can not create the app data folder " + folder );
        }
        logger.debug( "App data folder: " + folder );
        return folder;
    }
}
