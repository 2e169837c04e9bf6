package com.inet.search;

import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;

import java.util.Collection;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The suggested values filter can used to specify a {@link SuggestedValue} collection.
 * 
 * @param <ID> The id type for the index.
 */
public class SuggestedValuesFilter<ID>
{

    /**
     * Get the maximal number of suggested values.
     *
     * @return the maximal number of suggested values.
     */
    public int getMaxValues()
    {
        // Default cap on the number of suggested values. Subclasses override this method to change
        // it.
        return 13;
    }

    /**
     * Get the search tags. Return <code>null</code> to ignore the search tags.
     * 
     * @return the search tags or <code>null</code>
     */
    @Nullable
    public Collection<SearchTag> getSearchTags()
    {
        // The defaults in this class impose no restriction: no search tags, no token matchers, and
        // a condition that accepts every id.
        return null;
    }

    /**
     * Get a list of {@link TokenMatcher}s.
     *
     * @return a list of {@link TokenMatcher} or null
     */
    public @Nullable Collection<TokenMatcher<ID>> getTokenMatchers()
    {
        return null;
    }

    /**
     * Predicate that must be fulfilled by each suggestion.
     * 
     * @return a condition that is valid for each suggestion
     */
    public @Nonnull Predicate<ID> getCondition()
    {
        // The default condition accepts every id.
        return IndexSearchEngine.MATCH_ALL;
    }

}
