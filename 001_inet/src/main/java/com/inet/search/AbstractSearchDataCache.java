/*
 * Keeps a search data cache's change listeners in an array that addChangeListener and
 * removeChangeListener rebuild under the instance lock, while subclasses read the current array
 * through getListeners.
 */
package com.inet.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * An {@link SearchDataCache} that manages the change listeners.
 *
 * @param <ID> The id type.
 */
public abstract class AbstractSearchDataCache<ID> implements SearchDataCache<ID>
{

    /**
     * Starts as an empty array, so getListeners never returns null, even before any listener is
     * added.
     */
    private SearchDataCacheChangeListener<ID>[] listeners = new SearchDataCacheChangeListener[0];

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void addChangeListener( @Nonnull SearchDataCacheChangeListener<ID> listener )
    {
        // Copies into a new list instead of changing the array, so an array already returned by
        // getListeners keeps its old contents.
        List<SearchDataCacheChangeListener<ID>> list = new ArrayList<>( Arrays.asList( listeners ) );
        // Duplicates are not checked, so adding the same listener twice puts it in the array
        // twice.
        list.add( listener );
        listeners = list.toArray( new SearchDataCacheChangeListener[list.size()] );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void removeChangeListener( SearchDataCacheChangeListener<ID> listener )
    {
        List<SearchDataCacheChangeListener<ID>> list = new ArrayList<>( Arrays.asList( listeners ) );
        // Removes only the first equal entry; a listener that was never added leaves the contents
        // unchanged.
        list.remove( listener );
        listeners = list.toArray( new SearchDataCacheChangeListener[list.size()] );
    }

    /**
     * @return the listeners of this cache
     */
    protected SearchDataCacheChangeListener<ID>[] getListeners()
    {
        return listeners;
    }
}
