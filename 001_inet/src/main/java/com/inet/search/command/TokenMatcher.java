package com.inet.search.command;

import com.inet.search.index.SuggestedTag;

import java.util.Collections;
import java.util.Iterator;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * Command token that can be suggested in a SearchQuery.
 */
public interface TokenMatcher<ID> extends SuggestedTag
{
    /**
     * Type of the token matcher
     */
    public enum MatcherType
    {
                  /**
                   * When the matcher can behave as a SearchCondition
                   */
                  Condition,

                  /**
                   * When the matcher can filter the result
                   */
                  Filter;
    }

    /**
     * @return the type of the matcher. 
     */
    public @Nonnull MatcherType getType();

    /**
     * @return false by default
     */
    @Override
    public default boolean isSuggestedTag()
    {
        // Matchers are not treated as suggested tags unless they override this.
        return false;
    }

    /**
     * @param startsWith the start of the values to list
     * @param filter filter for the values
     * 
     * @return an iterator over display values, empty by default
     */
    public default @Nonnull Iterator<String> createDisplayValuesIterator( String startsWith,
                                                                          @SuppressWarnings( "unused" ) Predicate<ID> filter )
    {
        // The default ignores both startsWith and filter and lists no values.
        return Collections.emptyIterator();
    }
}
