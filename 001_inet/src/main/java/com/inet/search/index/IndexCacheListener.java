package com.inet.search.index;

import com.inet.persistence.SearchIndexPersistence;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.thread.EventDispatcher;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The listener to keep the index up to date to the cache
 *
 * @param <ID> the cache id
 */
class IndexCacheListener<ID> implements SearchDataCacheChangeListener<ID>
{
    /** all available indices, to push index changes */
    @Nonnull
    private final Map<SearchTag, TagIndex<ID>> tagIndexes;

    /** the lock for the indices */
    @Nonnull
    private final IndexLock lock;

    /**
     * Told once per cache event, after all tag indices were updated and while the write lock is
     * still held.
     */
    @Nonnull
    private final SearchIndexPersistence<ID> persistence;

    /** the current entry count, -1 before the first value is set */
    private int entryCount = -1;

    /**
     * All registered listeners used to notify that the search results changed, if null no listener is currently
     * registered
     */
    private EventDispatcher<SearchResultListener<ID>> resultListeners;

    /** The current tag used to update the count, only on this tag index the count is supported */
    private SearchTag currentTag;

    /**
     * Create a new instance
     *
     * @param tagIndexes used to update the changes
     * @param indexLock the lock for the indices
     * @param persistence the persistence to notify about completed changes
     */
    IndexCacheListener( @Nonnull Map<SearchTag, TagIndex<ID>> tagIndexes, @Nonnull IndexLock indexLock,
            @Nonnull SearchIndexPersistence<ID> persistence )
    {
        this.tagIndexes = tagIndexes;
        this.lock = indexLock;
        this.persistence = persistence;
    }

    /**
     * A value is indexed when it is non-null, or when it is null and the tag supports null values
     * and the key exists in the entry. An absent key is never indexed. The entry count only
     * changes for the tag set by setState.
     */
    @Override
    public void entryAdded( @Nonnull ID id, Map<String, Object> newEntry )
    {
        lock.lockWrite();
        try
        {
            // The field is read once, so every tag in this pass is compared against the same
            // current tag.
            SearchTag currentTag = this.currentTag;
            for( Map.Entry<SearchTag, TagIndex<ID>> indexEntry : tagIndexes.entrySet() )
            {
                SearchTag tag = indexEntry.getKey();
                // Api tags are skipped
                if( tag.getDataType() == SearchDataType.Api )
                    continue;
                String tagName = tag.getTag();
                Object newValue = newEntry.get( tagName );
                if( newValue != null || tag.supportsNullValues() && newEntry.containsKey( tagName ) )
                {
                    indexEntry.getValue().add( id, newValue );
                    if( tag == currentTag )
                    {
                        entryCount++;
                    }
                }
            }
            // Called once per event, after all tags were processed and before the write lock is
            // released.
            persistence.changesCompleted();
        }
        finally
        {
            lock.unlockWrite();
        }
        // Runs after unlocking; the check itself runs later on its own virtual thread.
        scheduleCheck();
    }

    @Override
    public void entryRemoved( @Nonnull ID id, Map<String, Object> entry )
    {
        lock.lockWrite();
        try
        {
            SearchTag currentTag = this.currentTag;
            for( Map.Entry<SearchTag, TagIndex<ID>> indexEntry : tagIndexes.entrySet() )
            {
                SearchTag tag = indexEntry.getKey();
                // Api tags are skipped
                if( tag.getDataType() == SearchDataType.Api )
                    continue;
                String tagName = tag.getTag();
                Object value = entry.get( tagName );
                if( value != null || tag.supportsNullValues() && entry.containsKey( tagName ) )
                {
                    indexEntry.getValue().remove( id, value );
                    if( tag == currentTag )
                    {
                        entryCount--;
                    }
                }
            }
            persistence.changesCompleted();
        }
        finally
        {
            lock.unlockWrite();
        }
        scheduleCheck();
    }

    /**
     * A tag present in both entries is updated in place and the count stays unchanged. A tag
     * present only in the old entry is removed. A tag present only in the new entry is added, and
     * the count goes up for the current tag.
     */
    @Override
    public void entryChanged( @Nonnull ID id, Map<String, Object> oldEntry, Map<String, Object> newEntry )
    {
        lock.lockWrite();
        try
        {
            for( Map.Entry<SearchTag, TagIndex<ID>> indexEntry : tagIndexes.entrySet() )
            {
                SearchTag tag = indexEntry.getKey();
                // Api tags are skipped
                if( tag.getDataType() == SearchDataType.Api )
                    continue;
                String tagName = tag.getTag();
                TagIndex<ID> index = indexEntry.getValue();
                Object oldValue = oldEntry.get( tagName );
                Object newValue = newEntry.get( tagName );
                // The old value counts as present by the same rule as in entryAdded.
                if( oldValue != null || tag.supportsNullValues() && oldEntry.containsKey( tagName ) )
                {
                    if( newValue != null || tag.supportsNullValues() && newEntry.containsKey( tagName ) )
                    {
                        index.update( id, oldValue, newValue );
                    }
                    else
                    {
                        index.remove( id, oldValue );
                        if( tag == currentTag )
                        {
                            entryCount--;
                        }
                    }
                }
                else if( newValue != null || tag.supportsNullValues() && newEntry.containsKey( tagName ) )
                {
                    index.add( id, newValue );
                    if( tag == currentTag )
                    {
                        entryCount++;
                    }
                }
            }
            persistence.changesCompleted();
        }
        finally
        {
            lock.unlockWrite();
        }
        scheduleCheck();
    }

    /**
     * No old entry is given, so each non-Api index is scanned for values that hold this id, and
     * the id is removed from each of them. The count drops at most once per tag, even when several
     * values held the id.
     */
    @Override
    public void entryRemovedCompletely( @Nonnull ID id )
    {
        lock.lockWrite();
        try
        {
            SearchTag currentTag = this.currentTag;
            for( Map.Entry<SearchTag, TagIndex<ID>> indexEntry : tagIndexes.entrySet() )
            {
                SearchTag tag = indexEntry.getKey();
                // Api tags are skipped
                if( tag.getDataType() == SearchDataType.Api )
                    continue;
                boolean hadEntry = false;
                TagIndex<ID> index = indexEntry.getValue();
                // The filter accepts only this id; the raw value is cast to Comparable for
                // removeToken.
                Iterator<?> it = index.createIterator( false, TagIndex.IteratorType.VALUES, null, o -> id.equals( o ), null );
                while( it.hasNext() )
                {
                    // Once any removal reports true, hadEntry stays true.
                    hadEntry |= index.removeToken( id, (Comparable)it.next() );
                }
                if( hadEntry )
                {
                    if( tag == currentTag )
                    {
                        entryCount--;
                    }
                }
            }
            persistence.changesCompleted();
        }
        finally
        {
            lock.unlockWrite();
        }
        scheduleCheck();
    }

    /**
     * Check for changes in the search results if any listener is currently waiting to a result changed event
     */
    private void scheduleCheck()
    {
        // No thread is started while no listener has ever been registered.
        if( resultListeners != null )
        {
            // Every call starts its own virtual thread, so a burst of events starts one check per
            // event.
            Thread.startVirtualThread( () -> {
                // to prevent a call for every changed entry, wait 50 ms before checking
                try
                {
                    Thread.sleep( 50 );
                }
                catch( InterruptedException ex )
                {
                    // stop to check the changes at this point
                    return;
                }
                resultListeners.dispatchEvent( listener -> {
                    // A failing listener is logged so the remaining listeners are still called.
                    try
                    {
                        listener.check();
                    }
                    catch( Exception ex )
                    {
                        IndexSearchEngine.LOGGER.error( ex );
                    }
                } );
            } );
        }
    }

    /**
     * Notifies the registered listeners that the cache will reindex and that the results change will be updated later.
     */
    void notifyBeforeReindex()
    {
        if( resultListeners != null )
        {
            // Dispatched on the calling thread, unlike the delayed check.
            resultListeners.dispatchEvent( listener -> {
                try
                {
                    listener.onBeforeReindex();
                }
                catch( Exception ex )
                {
                    IndexSearchEngine.LOGGER.error( ex );
                }
            } );
        }
    }

    /**
     * Notifies the registered listeners that reindexing is done and that the changed results should be available now.
     */
    void notifyAfterReindex()
    {
        if( resultListeners != null )
        {
            resultListeners.dispatchEvent( listener -> {
                try
                {
                    listener.onAfterReindex();
                }
                catch( Exception ex )
                {
                    IndexSearchEngine.LOGGER.error( ex );
                }
            } );
        }
    }

    /**
     * Register a listener for change events of the search results.
     *
     * @param listener the listener
     */
    void addSearchResultListener( SearchResultListener<ID> listener )
    {
        // Double-checked creation, so concurrent first registrations share one dispatcher.
        if( resultListeners == null )
        {
            synchronized( this )
            {
                if( resultListeners == null )
                {
                    resultListeners = new EventDispatcher<>( false );
                }
            }
        }
        resultListeners.registerListener( listener );
        // A new listener gets an initial check without waiting for a cache event.
        scheduleCheck();
    }

    /**
     * Unregister a search results listener.
     *
     * @param listener to remove
     */
    void removeSearchResultListener( SearchResultListener<ID> listener )
    {
        if( resultListeners == null )
        {
            return;
        }
        resultListeners.unregisterListener( listener );
    }

    /**
     * Returns the list of active listeners.
     *
     * @return listener list
     */
    List<SearchResultListener<ID>> getListeners()
    {
        if( resultListeners == null )
        {
            return Collections.emptyList();
        }
        return resultListeners.getListeners();
    }

    /**
     * Returns the current entry count
     *
     * @return count
     */
    int getEntryCount()
    {
        return entryCount;
    }

    /**
     * Initiates the index state
     *
     * @param entryCount the entry count
     * @param tag the current active tag
     */
    void setState( int entryCount, SearchTag tag )
    {
        // Until this is called the count stays -1 and no tag matches, so events leave the count
        // unchanged.
        this.entryCount = entryCount;
        this.currentTag = tag;
    }
}
