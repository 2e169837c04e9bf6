package com.inet.search.command;

import javax.annotation.Nonnull;

/**
 * A {@link TokenMatcher} which adds an single condition to the search, for example a join to another index.
 *
 * @param <ID> the id type of the index entries.
 */
public interface ConditionTokenMatcher<ID> extends TokenMatcher<ID> {

    /**
     * Fixed type, so the engine treats this matcher as a source of search expressions rather than
     * filters.
     */
    @Override
    default @Nonnull MatcherType getType() {
        return MatcherType.Condition;
    }

    /**
     * Creates the {@link SearchExpression}.
     *
     * @param searchPhrase the phrase to search for.
     * @param searchTermOperator the operator to use
     * @param quote true if the search phrase is quoted and therefore must be interpreted literally.
     * @param forceEnglishForStopWords same as parameter in {@link SearchCommandBuilder#build(String, boolean, boolean)}
     * @return a search expression, never null
     */
    @Nonnull
    SearchExpression createSearchExpression(@Nonnull String searchPhrase,
                                            @Nonnull SearchCondition.SearchTermOperator searchTermOperator,
                                            boolean quote, boolean forceEnglishForStopWords);


    /**
     * True if this {@link ConditionTokenMatcher} should be used during generic (free-text) Searches.
     * <p>
     * For example if an index has a text tag "category" and we create a join tag:
     * "category=external:category=articles", then the join tag can be used
     * to search explicitly e.g. "category:Admin"
     * <p>
     *
     * @return usedForFreeSearch
     */
    default boolean isUsedForFreeSearch() {
        // By default the matcher is used only when its tag is named explicitly in the search, not
        // for free-text terms.
        return false;
    }
}
