/*
 * Maps the abstract storage onto the local file system below one folder. Paths resolve to
 * FilePersistenceEntry objects, and locks are locks of this JVM. Search indexes and event logs get
 * locations under fixed subfolders. The event methods do nothing because only a single node
 * exists. The class holds nothing but the folder, so every object it hands out is built from that
 * path.
 */
package com.inet.persistence.file;

import com.inet.logging.EventLogFile;
import com.inet.persistence.EventLogPersistence;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.PersistenceListener;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.search.index.FileSearchIndexPersistence;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadUtils;

import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link Persistence} that stores each entry as a file or folder below the app data folder. It serves a single
 * server node, so there are no other nodes to exchange events with.
 */
public class FilePersistence extends Persistence
{

    /**
     * Fixed at construction. Every entry, index and event log location is resolved against it.
     */
    private final Path folder;

    /**
     * Creates the persistence.
     * @param folder the app data folder
     */
    public FilePersistence( @Nonnull Path folder )
    {
        this.folder = folder;
    }

    /**
     * @return the app data folder
     */
    public @Nonnull Path getPersistenceFolder()
    {
        return folder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull PersistenceEntry resolve( @Nonnull String path ) throws IllegalArgumentException
    {
        // Resolution starts from a root entry with the empty relative path. A leading "/" in path
        // is therefore skipped, and segment names are checked in FilePersistenceEntry.resolve.
        return new FilePersistenceEntry( this, "" ).resolve( path );
    }

    /**
     * A single node receives no events of other nodes, so the listener is not called.
     * @param listener the listener
     */
    @Override
    public void registerListener( @Nonnull PersistenceListener<?> listener )
    {
        // no other nodes
    }

    /**
     * A single node has no other nodes to send the event to.
     * @param event the event
     */
    @Override
    public void sendEvent( @Nonnull Object event )
    {
        // no other nodes
    }

    /**
     * On a single node a lock of this VM is a lock of all nodes.
     * @param name the name of the lock
     * @return the lock or null if another thread holds it
     */
    @Override
    public @Nullable ServerLock tryLock( @Nonnull String name )
    {
        // The "persistence:" prefix keeps these lock names apart from ThreadUtils locks with the
        // same name but no prefix.
        return ThreadUtils.tryLock( "persistence:" + name );
    }

    /**
     * The index is stored in the folder "searchindex/&lt;name&gt;".
     * @param name the name of the index
     * @return the storage
     */
    @Override
    public @Nonnull <ID> SearchIndexPersistence<ID> getSearchIndexPersistence( @Nonnull String name )
    {
        // Builds a new object on each call. For name "users" the folder is searchindex/users below
        // the app data folder.
        return new FileSearchIndexPersistence<>( folder.resolve( "searchindex" ).resolve( name ).toFile() );
    }

    /**
     * The events are stored in the file "eventlog/&lt;name&gt;.csv".
     * @param name the name of the event log
     * @return the storage
     */
    @Override
    public @Nonnull EventLogPersistence getEventLogPersistence( @Nonnull String name )
    {
        // Builds a new EventLogFile on each call. For name "server" the file is
        // eventlog/server.csv below the app data folder.
        return new EventLogFile( folder.resolve( "eventlog" ).resolve( name + ".csv" ).toFile() );
    }
}
