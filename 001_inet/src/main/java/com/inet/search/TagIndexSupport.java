package com.inet.search;

import com.inet.persistence.SearchIndexPersistence;
import com.inet.search.index.TagIndex;

import java.io.IOException;

/**
 * Gives subclasses access to {@link SearchTag#createTagIndex(SearchIndexPersistence)} from other packages.
 */
public abstract class TagIndexSupport
{
    /**
     * create a tag index with a tag
     *
     * @param searchTag the search tag
     * @param persistence the persistent store memory index
     * @return the create tag index.
     * @throws IOException if the creation fails
     */
    protected static <ID> TagIndex<ID> createTagIndex( SearchTag searchTag, SearchIndexPersistence<ID> persistence )
        throws IOException
    {
        // createTagIndex is protected in SearchTag. This static method lets subclasses in other
        // packages call it, and IOException from the persistence passes through unchanged.
        return searchTag.createTagIndex( persistence );
    }
}
