package com.inet.field;

import com.inet.search.index.IndexSearchEngine;

import javax.annotation.Nonnull;

/**
 * Manages the objects whose fields are indexed, for example the user accounts.
 *
 * @param <ID> the type of the ids of the objects
 */
public interface FieldManager<ID>
{

    /**
     * @return the search engine of the objects
     */
    @Nonnull
    IndexSearchEngine<ID> getSearchEngine();
}
