package com.inet.search.index;

import com.inet.cache.CacheTimeoutListener;
import com.inet.cache.MemorySize;
import com.inet.cache.MemoryStoreMap;
import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.Bon;
import com.inet.lib.json.Json;
import com.inet.persistence.MaintenanceMode;
import com.inet.persistence.MaintenanceModeListener;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition;
import com.inet.thread.ThreadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Manages a set of {@link IndexNode}s.
 *
 * @param <ID> id type of the main index
 */
class NodeStore<ID> extends TagIndex<ID>
{

    /** Model Framework for all serialization. */
    private final static Bon bon = new Bon();

    /** BUFFER_SIZE of the writing buffer */
    private static final int BUFFER_SIZE = 16 * 1024;

    /** Shutdown has commenced */
    private static boolean shuttingDown = false;

    /** Map of files to write; the writes are executed on timeout, on shutdown or when a missing file is requested */
    private static final MemoryStoreMap<String, PendingWrite> pendingWrites = new MemoryStoreMap<String, PendingWrite>(10, true)
    {

        // Once shutdown has begun, new pending writes are refused with an IllegalStateException,
        // so nothing is queued after the shutdown hook has drained the map. The exception reaches
        // the callers of putNode, removeNode and finishIndexing.
        public PendingWrite putChecked( String key, PendingWrite value )
        {
            if( shuttingDown )
            {
                throw new IllegalStateException( "Shutdown in progress" );
            }
            return super.put( key, value );
        }

        // Routes every put through putChecked, so the shutdown check also applies to puts made
        // elsewhere in this class.
        @Override
        public PendingWrite put( String key, PendingWrite value )
        {
            return putChecked( key, value );
        }

    };

    static
    {
        // When an entry expires, its write is executed. Errors are logged and swallowed, so one
        // failing file does not stop the cache from expiring other entries.
        pendingWrites.addTimeoutListener( new CacheTimeoutListener<String, PendingWrite>()
        {
            @Override
            public void timeout( String name, PendingWrite node )
            {
                try
                {
                    node.execute();
                }
                catch( Throwable e )
                {
                    IndexSearchEngine.LOGGER.error( e );
                }
            }
        } );
        
        // The flag is set before draining, so no new write can slip in while saveOutstanding runs.
        ShutdownManager.add( new ShutdownFinalizer()
        {
            @Override
            public void onShutdown()
            {
                shuttingDown = true;
                saveOutstanding();
            }
            
            @Override
            public int order()
            {
                return 50;
            }
        } );
        
        // Entering maintenance mode only flushes. The shutdown flag stays unset, so writes can
        // still be queued afterwards.
        MaintenanceMode.addListener( new MaintenanceModeListener()
        {
            @Override
            public void shutdown()
            {
                saveOutstanding();
            }
        } );
    }

    /**
     * Last node file id handed out; id 0 is always the root. Persisted as "filecounter" in
     * index.data and restored from there.
     */
    private AtomicInteger fileCounter = new AtomicInteger();

    private final IndexSearchEngine<ID> engine;

    /**
     * With a directory this is a MemoryStoreMap, whose entries time out and are reloaded from
     * their files on demand. Without one it is a HashMap that keeps every node in memory.
     */
    private final Map<Integer, IndexNode<ID>> nodes;

    private File directory;

    private IndexNode<ID> root;

    private boolean indexed;

    /**
     * Nodes receive this weak reference instead of the store itself.
     */
    @Nonnull
    private final WeakReference<NodeStore<ID>> selfRef;

    private ConcurrentHashMap<Comparable<?>, List<SearchResultListener<ID>>> tokenListeners;

    private ConcurrentHashMap<ListenerTokenMatcher, List<SearchResultListener<ID>>> matcherListeners;

    private final Class<?> dataClass;

    /**
     * Create new node store
     *
     * @param engine to which the node store belongs
     * @param directory The file where the node is saved, may be null
     * @param tag Tag to represent
     * @throws IOException if the index directory can't be created
     */
    NodeStore( @Nonnull IndexSearchEngine<ID> engine, File directory, @Nonnull SearchTag tag ) throws IOException
    {
        super( tag );
        dataClass = getDataClass();
        selfRef = new WeakReference<>( this );
        this.engine = engine;
        if( directory != null )
        {
            // setDirectory casts nodes to MemoryStoreMap, so it must run after this assignment.
            nodes = new MemoryStoreMap<>();
            setDirectory( directory );
            Files.createDirectories( this.directory.toPath() );
            // Any failure here falls into the catch below and leaves the store unindexed. That
            // includes a missing file, bad JSON, or a missing "filecounter", where parseInt throws
            // on null.
            try(FileInputStream in = new FileInputStream( new File( this.directory, "index.data" ) ))
            {
                Properties properties = new Json().fromJson( in, Properties.class );
                // Existing files are used only for version "3" with matching data and id types.
                // Otherwise they are ignored and indexing starts from scratch.
                indexed = "3".equals( properties.getProperty( "version" ) )
                    && Objects.equals( properties.getProperty( "datatype" ), getDataType().toString() )
                    && Objects.equals( properties.getProperty( "iddatatype" ), engine.getIdType().getTypeName() );
                if( indexed )
                {
                    int filecounter = Integer.parseInt( properties.getProperty( "filecounter" ) );
                    fileCounter.set( filecounter );
                    // May return null if the root file is missing or unreadable; that case is
                    // handled below.
                    root = loadNode( 0 );
                }
                else
                {
                    IndexSearchEngine.LOGGER.info( "Reindex because file index.data for tag " + tag.getTag() + " is invalid: " + properties );
                }
            }
            catch( Throwable ex )
            {
                // on a forced reindex a missing file is expected, so it is only logged otherwise
                if( !SearchIndexPersistence.isReindex( directory.getName() ) )
                {
                    IndexSearchEngine.LOGGER.info( "Reindex because file index.data for tag " + tag.getTag() + " is missing: " + ex );
                }
                indexed = false;
            }
            // Covers invalid, missing and unreadable indexes alike. The counter restarts at 0 and
            // an empty root is stored as node 0, which also queues its file.
            if( root == null )
            {
                indexed = false;
                fileCounter.set( 0 );
                root = new IdSource<>( selfRef, engine.getIdType() );
                putNode( 0, root );
            }
        }
        else
        {
            // Pure in-memory store: all file operations return early because directory stays null.
            nodes = new HashMap<>();
            root = new IdSource<>( selfRef, engine.getIdType() );
            indexed = false;
        }
    }

    /**
     * Change the directory of this store
     * 
     * @param directory the parent directory; the store uses a sub directory named by the tag
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Caller must check it" )
    void setDirectory( File directory )
    {
        // The timeout is 300 s during a reindex and 3600 s otherwise. The cast requires nodes to
        // be a MemoryStoreMap, so this must only be called on a store created with a directory.
        this.directory = new File( directory, getTag().toString() );
        ((MemoryStoreMap<Integer, IndexNode<ID>>)nodes).setTimeout( SearchIndexPersistence.isReindex( directory.getName() ) ? 300 : 3600, true );
    }

    /**
     * Return the indexing state for this store
     *
     * @return false if indexing is still in progress or the data store is broken.
     */
    @Override
    protected boolean isNew()
    {
        return !indexed;
    }

    /**
     * Load one node from the index directory.
     *
     * @param id of the node
     * @return node instance, which is partly initialized
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Caller must check it" )
    private @Nullable IndexNode<ID> loadNode( Integer id )
    {
        String fileName = fileNameFor( id );
        // The same per-file semaphore and monitor guard the writes in scheduleSave, so a read
        // never overlaps a write to the same file from this process.
        try(ThreadUtils.Semaphore s = ThreadUtils.getSemaphore( fileName ))
        {
            synchronized( s )
            {
                File file = new File( fileName );
                boolean exists = file.exists();
                // A node file other than the root may still exist only in the write queue, so all
                // pending writes are flushed once before giving up.
                if( !exists && id.intValue() != 0 )
                {
                    // the file may still be waiting in the write cache
                    saveOutstanding();
                    exists = file.exists();
                }

                if( exists )
                {
                    try( InputStream in = new FastBufferedInputStream( new FileInputStream( file ), BUFFER_SIZE ) )
                    {
                        // The first byte marks the node kind: 'B' is a branch, and any other value
                        // is passed to IdSource as its type.
                        int type = in.read();
                        if( type == (byte)'B' )
                        {
                            return new BranchNode<>( selfRef, bon, in, dataClass );
                        }
                        return new IdSource<>( selfRef, bon, in, engine.getIdType(), dataClass, type );
                    }
                    catch( Throwable th )
                    {
                        IndexSearchEngine.LOGGER.error( file.getAbsolutePath() + "\nfile size: " + file.length() );
                        IndexSearchEngine.LOGGER.error( th );
                        // A corrupt file triggers a reindex; null is returned below.
                        handleLoadError( th );
                    }
                }
                else
                {
                    IndexSearchEngine.LOGGER.error( "Index file not found: '" + file.getAbsolutePath() + "'. Possible causes may be a damaged hard disk, a faulty virus scanner or a process crash during indexing." );
                }
            }
        }
        // Null on a missing or unreadable file. getNode and the constructor substitute an empty
        // IdSource.
        return null;
    }
    
    /**
     * Handle an error on loading a node and start a reindex.
     *
     * @param th the error which occurred, may be null
     */
    void handleLoadError( Throwable th )
    {
        // th is null when the node file was simply not found.
        engine.checkNotReindexing( th );
        engine.reIndexAsync();
    }

    /**
     * Store a node state
     *
     * @param id of the node
     * @param node state
     */
    void putNode( @Nonnull Integer id, @Nonnull IndexNode<ID> node )
    {
        nodes.put( id, node );
        scheduleSave( id, node );
    }
    
    /**
     * Schedule writing the given saveable to the file of the given id.
     *
     * @param id of the node
     * @param writer the data to write
     */
    void scheduleSave( @Nonnull Integer id, @Nonnull Saveable writer )
    {
        if( directory == null )
        {
            return;
        }
        String fileName = fileNameFor( id );
        // The writer is only referenced, so changes made to it before the write executes are
        // included in the file.
        PendingWrite node = new PendingWrite( fileName )
        {
            @Override
            void execute() throws IOException
            {
                try(ThreadUtils.Semaphore s = ThreadUtils.getSemaphore( fileName ))
                {
                    synchronized( s )
                    {
                        directory.mkdirs();
                        writer.save( bon, fileName );
                    }
                }
            }
        };
        // Only one pending write per file exists; a newer one replaces the older. created keeps
        // the time of the first write. For example, with a first save at t=0 and a re-save every
        // minute, the save at t≥300000 ms is written at once instead of being postponed again.
        PendingWrite old = pendingWrites.put( fileName, node );
        if( old != null )
        {
            // write now if the file has been pending for 5 minutes or more
            if( node.created - old.created >= 300_000 )
            {
                pendingWrites.remove( fileName );
                try
                {
                    node.execute();
                }
                catch( Throwable e )
                {
                    IndexSearchEngine.LOGGER.error( e );
                }
            }
            else
            {
                // keep the time of the first pending write
                node.created = old.created;
            }
        }
    }

    /**
     * Remove one node.
     *
     * @param id The id to remove
     */
    void removeNode( Integer id )
    {
        // The delete is queued like a write and replaces any pending save of the same file, so
        // that save does not run after the delete.
        nodes.remove( id );
        if( directory == null )
        {
            return;
        }
        String fileName = fileNameFor( id );
        PendingWrite destroyer = new PendingWrite( fileName )
        {
            @Override
            @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Caller must check it" )
            void execute() throws IOException
            {
                // A failed delete is ignored.
                new File( fileName ).delete();
            }
        };
        pendingWrites.put( fileName, destroyer );
    }


    /**
     * Get an node by the id. The node may be loaded, if not cached.
     *
     * @param id The id of the node.
     * @return the node
     */
    @Nonnull
    IndexNode<ID> getNode( Integer id )
    {
        // Never returns null. A node that cannot be loaded is replaced by an empty IdSource,
        // cached under its id, and a reindex is requested.
        IndexNode<ID> node = nodes.get( id );
        if( node == null )
        {
            // node not cached in the intermediate Map
            if( directory != null )
            {
                node = loadNode( id );
            }
            if( node == null )
            {
                // no node found ?!, this is an error
                handleLoadError( null );
                node = new IdSource<>( selfRef, engine.getIdType() );
            }
            nodes.put( id, node );
        }
        return node;
    }

    /**
     * Convert the state to persistent store.
     *
     * @param snapshot state
     */
    void persistSnapshot( ResultSnapshot snapshot )
    {
        // Each half gets a fresh file id, which is written back into the snapshot for the new
        // BranchNode. The series references are cleared once the nodes are stored.
        if( snapshot.leftSeries != null )
        {
            // store the left part as new node with a new file id
            putNode( snapshot.leftCount = fileCounter.incrementAndGet(), snapshot.leftSeries );
            snapshot.leftSeries = null;
        }
        if( snapshot.rightSeries != null )
        {
            // store the right part as new node with a new file id
            putNode( snapshot.rightCount = fileCounter.incrementAndGet(), snapshot.rightSeries );
            snapshot.rightSeries = null;
        }
        // index.data must be rewritten so the stored filecounter covers every id in use. Otherwise
        // ids could be handed out twice after a restart.
        if( indexed )
        {
            // the store is indexed, rewrite index.data with the new file counter
            finishIndexing();
        }
    }
    
    /**
     * Get unique counter for a new node.
     *
     * @return the id for one new node as a ID
     */
    @Nonnull
    Integer nextFileId()
    {
        // Same rule as in persistSnapshot: once indexed, every new id is reflected in index.data.
        Integer id = fileCounter.incrementAndGet();
        if( indexed )
        {
            // the store is indexed, rewrite index.data with the new file counter
            finishIndexing();
        }
        return id;
    }
    
    /**
     * Make a search
     *
     * @param token the token to search
     * @param compare relation
     * @param target to collect the results
     * @param matchPattern the pattern which created the token
     */
    @Override
    protected void search( Object token, SearchCondition compare, SearchResultHolder<ID> target, String matchPattern )
    {
        root.match( token, compare, target, getTag(), matchPattern );
    }
    
    /**
     * Read all ids from root.
     *
     * @param target to collect the results
     * @param condition for valid ids
     */
    @Override
    protected void getAllIds( SearchResultHolder<ID> target, SearchCondition condition )
    {
        root.matchAll( target, getTag(), condition );
    }

    /**
     * Add a token-ID pair to this optimizer. This may be a add or an update.
     *
     * @param id of the node
     * @param token to store with this id
     * @return true if the index was changed, false if the id was already there with this token
     */
    @Override
    protected boolean addToken( ID id, @Nullable Comparable<?> token )
    {
        // The root is always kept at id 0. After it grows past 511 entries, its two halves move to
        // new files and the root becomes a BranchNode pointing to them. For example, the insert
        // that brings the count to 512 triggers the split.
        ChangeResult result = root.insert( id, token );
        if( result == ChangeResult.Changed )
        {
            // adding caused a change in root, we will update and check for max size
            if( root.count() > 511 )
            {
                //  now we must copy the left and right to new entries in this map
                ResultSnapshot snapshot = root.split();
                persistSnapshot( snapshot );
                root = new BranchNode<>( selfRef, snapshot.leftCount, snapshot.payload, snapshot.rightCount );
            }
            putNode( 0, root ); // update root
        }
        // Any result other than NoChanges counts as a modification for the return value and for
        // listeners. Only Changed requires rewriting the root itself.
        if( result != ChangeResult.NoChanges )
        {
            // notify listeners
            notifyListeners( token );
            return true;
        }
        // for update (same id, same value) no action is needed
        return false;
    }

    /**
     * Remove a token-ID pair from this optimizer.
     * @param id for remove
     * @param token for remove
     * @return true if the id was found and removed.
     */
    @Override
    protected boolean removeToken( ID id, @Nonnull Comparable<?> token )
    {
        // Same handling as addToken, but a remove never splits the root.
        ChangeResult result = root.remove( id, token );
        if( result == ChangeResult.Changed )
        {
            // Some changes at root
            putNode( 0, root );
        }
        if( result != ChangeResult.NoChanges )
        {
            // notify listeners
            notifyListeners( token );
            return true;
        }
        // nothing to change for remove
        return false;
    }
    
    /**
     * The index is build, and the data store is valid. Writes the file "index.data" into the directory.
     */
    @Override
    protected void finishIndexing()
    {
        // indexed is set even without a directory. The file content is built when the write
        // executes, so it holds the counter value at that moment. Repeated calls replace each
        // other in the queue.
        indexed = true;
        if( directory == null )
        {
            return;
        }
        String iDataFile = resolvePath( "index.data" );
        PendingWrite endDataWriter = new PendingWrite( iDataFile )
        {
            @Override
            @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Caller must check it" )
            void execute() throws IOException
            {
                FastByteArrayOutputStream out = new FastByteArrayOutputStream();
                Properties properties = new Properties();
                properties.setProperty( "version", "3" );
                properties.setProperty( "datatype", getDataType().toString() );
                properties.setProperty( "iddatatype", engine.getIdType().getTypeName() );
                properties.setProperty( "filecounter", String.valueOf( fileCounter.get() ) );
                new Json().toJson( properties, out );
                byte[] bytes = out.toByteArray();
                File file = new File( fileName );
                file.getParentFile().mkdirs();
                try(OutputStream endOut = new FileOutputStream( file ))
                {
                    endOut.write( bytes );
                }
            }
        };
        pendingWrites.put( iDataFile, endDataWriter );
    }

    /**
     * Find the smallest token effectively. Used to get the smallest value for histogram usage.
     *
     * @return the smallest token as cached Object.
     */
    @Override
    protected Object getMinToken()
    {
        return findExtreme( true );
    }

    /**
     * Find the largest token effectively. Used to get the largest value for histogram usage.
     *
     * @return the largest token as cached Object.
     */
    @Override
    protected Object getMaxToken()
    {
        return findExtreme( false );
    }

    /**
     * Find the smallest or largest token effectively. Used to get the smallest or largest value for histogram usage.
     *
     * @param lowest lowest
     * @return the smallest or largest token as cached Object.
     */
    private @Nullable Object findExtreme( boolean lowest )
    {

        // Null values are skipped; null is returned if the index has no non-null value.
        Iterator it = root.newIterator( lowest, TagIndex.IteratorType.VALUES, null, p -> true, this, null );
        while( it.hasNext() )
        {
            Object data = it.next();
            if( data != null )
            {
                return data;
            }
        }
        return null;  
    }

    /**
     * Create a new iterator for tokens. The iterator reads the token by token.
     *
     * @param lowest Check from lowest to highest
     * @param itType what the iterator returns
     * @param start optional start token
     * @param filter filter condition
     * @param beautify converter function
     * @return the new iterator.
     */
    @Override
    protected <T> @Nonnull Iterator<T> createIterator( boolean lowest, @Nonnull TagIndex.IteratorType itType, @Nullable Comparable<?> start, 
        @Nonnull Predicate<ID> filter, @Nullable Function<Object, String> beautify )
    {

        return root.newIterator( lowest, itType, start, (Predicate)filter, this, beautify );
    }

    /**
     * Execute all pending writes now.
     */
    static void saveOutstanding()
    {
        // Each entry is removed before it executes, so a failing write is logged and dropped
        // rather than retried.
        Iterator<Map.Entry<String, PendingWrite>> it = pendingWrites.entrySet().iterator();
        while( it.hasNext() )
        {
            PendingWrite write = it.next().getValue();
            it.remove();
            try
            {
                if( write != null )
                {
                    write.execute();
                }
            }
            catch( Throwable e )
            {
                IndexSearchEngine.LOGGER.error( e );
            }
        }
    }

    /**
     * Register a listener to a token.
     *
     * @param token object to listen
     * @param listener to notify when this token changes.
     * @param install true if install, false if remove
     */
    @Override
    protected void handleTokenChangedListener( @Nonnull Comparable<?> token, @Nonnull SearchResultListener<ID> listener, boolean install )
    {
        // Synchronized so that get-or-create and remove-when-empty are atomic. The copy-on-write
        // lists let notifyListeners iterate without the lock.
        synchronized( this )
        {
            if( tokenListeners == null )
            {
                tokenListeners = new ConcurrentHashMap<>();
            }
            List<SearchResultListener<ID>> list = tokenListeners.get( token );
            if( list == null )
            {
                list = new CopyOnWriteArrayList<>();
                tokenListeners.put( token, list );
            }
            if( install )
            {
                list.add( listener );
            }
            else
            {
                list.remove( listener );
                if( list.size() == 0 )
                {
                    tokenListeners.remove( token );
                }
            }
        }
    }

    /**
     * Register a listener to all tokens accepted by a matcher.
     *
     * @param matcher to match changed tokens
     * @param listener to notify when this token changes.
     * @param install true if install, false if remove
     */
    @Override
    protected void handleTokenChangedListener( @Nonnull ListenerTokenMatcher matcher, @Nonnull SearchResultListener<ID> listener, boolean install )
    {
        synchronized( this )
        {
            if( matcherListeners == null )
            {
                matcherListeners = new ConcurrentHashMap<>();
            }
            List<SearchResultListener<ID>> list = matcherListeners.get( matcher );
            if( list == null )
            {
                list = new CopyOnWriteArrayList<>();
                matcherListeners.put( matcher, list );
            }
            if( install )
            {
                list.add( listener );
            }
            else
            {
                list.remove( listener );
                if( list.size() == 0 )
                {
                    matcherListeners.remove( matcher );
                }
            }
        }
    }

    /**
     * notify all token listeners that this token has changed.
     *
     * @param token changed token
     */
    private void notifyListeners( @Nullable Comparable<?> token )
    {
        try
        {
            if( tokenListeners != null )
            {
                // A null token is looked up under NULL, so listeners registered for NULL fire on
                // null tokens. Matchers are never consulted for null tokens.
                Comparable<?> key = token == null ? NULL : token;
                List<SearchResultListener<ID>> list = tokenListeners.get( key );
                if( list != null )
                {
                    for( SearchResultListener<ID> listener : list )
                    {
                        listener.markPossibleChanged();
                    }
                }
            }
            if( token != null && matcherListeners != null )
            {
                matcherListeners.forEach( ( matcher, list ) -> {
                    // Caught per matcher, so one failing matcher does not keep the others from
                    // being notified.
                    try
                    {
                        if( matcher.match( token ) )
                        {
                            for( SearchResultListener<ID> listener : list )
                            {
                                listener.markPossibleChanged();
                            }
                        }
                    }
                    catch( Throwable th )
                    {
                        IndexSearchEngine.LOGGER.error( "Invalid view matcher for " + getTag() + ", index type: " + getDataType() + ", value: " + token );
                        IndexSearchEngine.LOGGER.error( th );
                    }
                } );
            }
        }
        catch( Throwable th )
        {
            IndexSearchEngine.LOGGER.error( "Invalid view matcher for " + getTag() + ", index type: " + getDataType() + ", value: " + token );
            IndexSearchEngine.LOGGER.error( th );
        }
    }

    /**
     * Dump this nodestore to the given stream.
     *
     * @param out destination to dump the state to
     */
    @Override
    protected void dumpTo( PrintStream out ) throws IOException
    {
        root.dump( out, "\t" );
    }

    abstract private static class PendingWrite implements MemorySize
    {
        protected final String fileName;
        /**
         * Time of the first queued write for this file; scheduleSave carries it over to replacing
         * writes.
         */
        long created = System.currentTimeMillis();

        PendingWrite( String fileName )
        {
            this.fileName = fileName;
        }

        abstract void execute() throws IOException;

        @Override
        public long getSizeInMemory()
        {
            return 24 + MemorySize.getSizeOfObject( fileName );
        }
    }
    
    @Nonnull String fileNameFor( Integer id )
    {
        // For example, id 12 gives "<directory>/12.idx". directory must be set.
        return resolvePath( id + ".idx" );
    }

    private @Nonnull String resolvePath( String name )
    {
        return directory.getPath() + File.separatorChar + name;
    }

}
