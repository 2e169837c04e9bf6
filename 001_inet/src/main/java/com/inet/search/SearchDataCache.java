package com.inet.search;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The source of the data that a search engine indexes. Iterates over the ids of all entries.
 *
 * @param <ID> the type of the ids
 */
public interface SearchDataCache<ID> extends Iterable<ID>
{

    /**
     * Get the values of an entry, by the names of the search tags.
     *
     * @param id the id of the entry
     * @return the values or null if the entry does not exist
     */
    @Nullable
    Map<String, Object> getCacheEntry( @Nonnull ID id );

    /**
     * Add a listener that is informed about all changes of the entries.
     *
     * @param listener the listener
     */
    void addChangeListener( @Nonnull SearchDataCacheChangeListener<ID> listener );

    /**
     * Remove a listener.
     *
     * @param listener the listener
     */
    void removeChangeListener( SearchDataCacheChangeListener<ID> listener );
}
