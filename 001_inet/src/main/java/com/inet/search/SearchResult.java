/*
 * Wraps the entries of a search together with a flag telling whether more entries matched than
 * were kept.
 */
package com.inet.search;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The result of a search: the found entries, sorted by relevance.
 *
 * @param <ID> the type of the ids
 */
public class SearchResult<ID>
{

    @Nonnull
    private final List<SearchResultEntry<ID>> entries;

    private final boolean partialResult;

    /**
     * Create a result.
     *
     * @param entries the found entries
     * @param partialResult true if more entries match than the result holds
     */
    @SuppressWarnings( "unchecked" )
    public SearchResult( @Nonnull List<? extends SearchResultEntry> entries, boolean partialResult )
    {
        // The unchecked cast keeps the caller's list itself, not a copy, so getEntries returns
        // that same list and changes made on either side are shared.
        this.entries = (List<SearchResultEntry<ID>>)entries;
        this.partialResult = partialResult;
    }

    /**
     * @return the found entries
     */
    @Nonnull
    public List<SearchResultEntry<ID>> getEntries()
    {
        return entries;
    }

    /**
     * @return true if more entries match than the result holds
     */
    public boolean isPartialResult()
    {
        return partialResult;
    }
}
