/*
 * Contract for storing the index of an IndexSearchEngine. After the engine is set, per-tag indexes
 * are created or deleted, index attributes are loaded and saved, and saveOutstanding writes
 * pending changes. A reindex builds into an empty persistence made by copy, and replaceWith then
 * puts it in place of the stored index. isReindex recognizes such copies by REINDEX_SUFFIX.
 * changesCompleted is a hook called after each change event; its default does nothing, so
 * implementations need not override it.
 */
package com.inet.persistence;

import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.TagIndex;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stores the index of an {@link IndexSearchEngine}.
 *
 * @param <ID> the type of the ids of the engine
 */
public interface SearchIndexPersistence<ID>
{

    /** The suffix of the name of a copy that is built by a reindex. */
    String REINDEX_SUFFIX = "_copy";

    /**
     * Check whether a name is the name of a copy that is built by a reindex.
     *
     * @param name the name of a persistence, can be null
     * @return true if it is the name of a copy
     * @see #copy()
     */
    static boolean isReindex( @Nullable String name )
    {
        // A null name is never a copy; otherwise only the ending counts. endsWith is
        // case-sensitive, so "users_copy" is a copy, while "users_copy2" and "users_COPY" are not.
        return name != null && name.endsWith( REINDEX_SUFFIX );
    }

    /**
     * Set the engine whose index is stored.
     *
     * @param engine the engine
     */
    void setEngine( IndexSearchEngine<ID> engine );

    /**
     * Create the index of a tag.
     *
     * @param tag the tag
     * @return the index, loaded if it was stored before
     * @throws IOException if the index can not be created
     */
    TagIndex<ID> createTag( @Nonnull SearchTag tag ) throws IOException;

    /**
     * Delete the stored index of a tag.
     *
     * @param tag the name of the tag
     */
    void deleteTag( String tag );

    /**
     * @return true if the index was marked for a reindex
     */
    boolean needReindex();

    /**
     * Mark the index for a reindex, also for the next start.
     *
     * @throws IOException if the mark can not be written
     */
    void markForReindex() throws IOException;

    /**
     * Load the attributes of the index, such as the reindex key and the tags.
     *
     * @return the attributes, empty if none were saved, null if the index is not stored
     */
    @Nullable
    Map<String, String> loadIndexAttributes();

    /**
     * Save the attributes of the index.
     *
     * @param attributes the attributes
     * @throws IOException if the attributes can not be written
     */
    void saveIndexAttributes( @Nonnull Map<String, String> attributes ) throws IOException;

    /**
     * @return the name of the index, null if it is not stored
     */
    @Nullable
    String getName();

    /**
     * Write all pending changes.
     */
    void saveOutstanding();

    /**
     * Create an empty persistence for a reindex, which replaces this one at the end.
     *
     * @return the copy
     * @throws IOException if the copy can not be created
     * @see #replaceWith(SearchIndexPersistence, Map)
     */
    SearchIndexPersistence<ID> copy() throws IOException;

    /**
     * Replace the stored index by a copy.
     *
     * @param copy the copy created with {@link #copy()}
     * @param searchTags the indexes of the tags of the copy
     * @throws IOException if the index can not be replaced
     */
    void replaceWith( SearchIndexPersistence<ID> copy, Map<SearchTag, TagIndex<ID>> searchTags ) throws IOException;

    /**
     * Delete the stored index.
     */
    void delete();

    /**
     * Called after the changes of one change event of the data were made to all tag indexes.
     */
    default void changesCompleted()
    {
        // nothing to do by default
    }
}
