package com.inet.search.index;

import com.inet.search.SearchDataCacheChangeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A listener action for post index changes.
 *
 * @param <ID> type of the index
 */
class IndexChangeBuffer<ID> implements SearchDataCacheChangeListener<ID>
{

    /**
     * Synchronized so changes can be recorded from any thread. replay holds its lock, so no change
     * is added while it iterates.
     */
    private List<Change<ID>> changes = Collections.synchronizedList( new ArrayList<>() );

    /**
     * Notify this listener of an cache entry that was added.
     *
     * @param cacheId given cache id
     * @param newEntry new entry
     */
    @Override
    public void entryAdded( @Nonnull ID cacheId, Map<String, Object> newEntry )
    {
        entryChanged( cacheId, null, newEntry );
    }

    /**
     * Notify this listener of an cache entry that was removed.
     *
     * @param cacheId given cache id
     * @param oldEntry old entry
     */
    @Override
    public void entryRemoved( @Nonnull ID cacheId, Map<String, Object> oldEntry )
    {
        entryChanged( cacheId, oldEntry, null );
    }

    /**
     * Notify this listener of an cache entry that has changed.
     *
     * @param cacheId given cache id
     * @param oldEntry old entry
     * @param newEntry new entry
     */
    @Override
    public void entryChanged( @Nonnull ID cacheId, Map<String, Object> oldEntry, Map<String, Object> newEntry )
    {
        Change<ID> change = new Change<>();
        change.id = cacheId;
        // Shallow copies, so later changes to the caller's maps do not alter the recorded state.
        // Null stays null.
        change.oldEntry = copyOf( oldEntry );
        change.newEntry = copyOf( newEntry );
        changes.add( change );
    }

    /**
     * Notify this listener that this entry was removed completely.
     *
     * @param cacheId of the entry
     */
    @Override
    public void entryRemovedCompletely( @Nonnull ID cacheId )
    {
        // Recorded with both maps null; replay maps that back to entryRemovedCompletely.
        entryChanged( cacheId, null, null );
    }

    /**
     * Replay all changes to the add listener
     *
     * @param addListener the listener
     */
    void replay( SearchDataCacheChangeListener<ID> addListener )
    {
        // Changes are kept after replay, so calling it twice replays everything twice.
        synchronized( changes )
        {
            for( Change<ID> change : changes )
            {
                // The callback is chosen only from which maps are null; the original callback is
                // not stored.
                if( change.oldEntry == null )
                {
                    if( change.newEntry == null )
                    {
                        addListener.entryRemovedCompletely( change.id );
                    }
                    else
                    {
                        addListener.entryAdded( change.id, change.newEntry );
                    }
                }
                else if( change.newEntry == null )
                {
                    addListener.entryRemoved( change.id, change.oldEntry );
                }
                else
                {
                    addListener.entryChanged( change.id, change.oldEntry, change.newEntry );
                }
            }
        }
    }
    
    private static Map<String, Object> copyOf( Map<String, Object> map )
    {
        return map == null ? null : new HashMap<>( map );
    }

    private static class Change<ID>
    {
        @Nonnull
        private ID id;

        private Map<String, Object> oldEntry;

        private Map<String, Object> newEntry;
    }

}
