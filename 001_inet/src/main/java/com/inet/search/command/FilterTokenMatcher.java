package com.inet.search.command;

import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link TokenMatcher} which adds a filter to the search.
 *
 * @param <ID> the id type of the index entries.
 */
public interface FilterTokenMatcher<ID> extends TokenMatcher<ID> {

    /**
     * Fixed type, so the engine asks this matcher for a predicate on IDs instead of a search
     * expression.
     */
    @Override
    default @Nonnull MatcherType getType() {
        return MatcherType.Filter;
    }

    /**
     * Create a Predicate which filter the input data. The result search will contain only root ID's which fulfill the
     * filter predicate.
     *
     * @param searchPhrase the phrase from the search command
     * @return the predicate or null to ignore the search phrase from the search command
     */
    @Nullable
    Predicate<ID> createSearchFilter(@Nonnull String searchPhrase);

}
