package com.inet.search;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Listener for the changes of the entries of a {@link SearchDataCache}.
 *
 * @param <ID> the type of the ids
 */
public interface SearchDataCacheChangeListener<ID>
{

    /**
     * An entry was added.
     *
     * @param id the id of the entry
     * @param newEntry the values of the entry
     */
    void entryAdded( @Nonnull ID id, Map<String, Object> newEntry );

    /**
     * An entry was removed.
     *
     * @param id the id of the entry
     * @param oldEntry the values the entry had
     */
    void entryRemoved( @Nonnull ID id, Map<String, Object> oldEntry );

    /**
     * The values of an entry have changed.
     *
     * @param id the id of the entry
     * @param oldEntry the previous values
     * @param newEntry the new values
     */
    void entryChanged( @Nonnull ID id, Map<String, Object> oldEntry, Map<String, Object> newEntry );

    /**
     * An entry was removed whose previous values are not known.
     *
     * @param id the id of the entry
     */
    void entryRemovedCompletely( @Nonnull ID id );
}
