package com.inet.search.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Use this {@link SearchCommandBuilder} when the tags in the conditions are standard text tags.
 *
 * @see SearchCommandBuilder
 */
public class ApiSearchCommandBuilder {

    /**
     * Top-level conditions, combined with AND when built. An OR group sits in this list as a
     * single element.
     */
    private final ArrayList<SearchExpression> expressions = new ArrayList<>();

    /**
     * The OR group opened by or(). It is set only until the next addSearchExpression call, which
     * adds into it and clears it.
     */
    private OrSearchExpression orExpression;

    /**
     * Build the {@link SearchCommand}.
     *
     * @return the new created {@link SearchCommand}, never null
     */
    public @Nonnull SearchCommand build() {
        // The new command starts with an empty AND expression and the current thread locale.
        SearchCommand searchCommand = new SearchCommand();
        AndSearchExpression searchExpression = searchCommand.getSearchExpression();
        if (orExpression != null) {
            if (orExpression.size() == 1) {
                expressions.remove(expressions.size() - 1);
                expressions.add(orExpression.get(0));
            }
            orExpression = null;
        }
        // The builder keeps its own list, so calling build again yields another command with the
        // same conditions.
        searchExpression.addAll(expressions);
        return searchCommand;
    }

    /**
     * Mark the last condition to be part of the following or.
     *
     * @return this, never null
     */
    public @Nonnull ApiSearchCommandBuilder or() {
        // Calling or() before any condition does nothing.
        if (expressions.size() > 0) {
            // The last condition is replaced by an OR group holding it. If it already is an OR
            // group, it is reused, so a.or().b.or().c gives one group (a, b, c) rather than nested
            // groups.
            SearchExpression searchExpression = expressions.remove(expressions.size() - 1);
            if (searchExpression.getType() != SearchExpression.Type.Or) {
                orExpression = new OrSearchExpression();
                orExpression.add(searchExpression);
            } else {
                orExpression = (OrSearchExpression)searchExpression;
            }
            // The group must be the same object that is stored in the list, so the next condition
            // added through orExpression lands inside the list element.
            expressions.add(orExpression);
        }
        return this;
    }

    /**
     * Creates a new condition for tags which starts with the specified value (<code>tag.startsWith<code>).
     *
     * @param tag the tag name.
     * @param value the value that must searched for.
     * @return this, never null
     */
    public @Nonnull ApiSearchCommandBuilder startsWith(@Nonnull String tag, @Nonnull String value) {
        assert tag != null;
        // Only checked with assertions enabled. An empty prefix is expressed through withValue
        // instead.
        assert value != null && !value.isEmpty();
        return addSearchExpression(new SearchCondition(tag, SearchCondition.SearchTermOperator.StartsWith, value));
    }

    /**
     * Creates a new condition for all tags (including {@link SearchTag#isNullTag() null-tag} of the index which starts
     * with the specified value (<code>anyTag.startsWith<code>).
     *
     * @param value the value that must searched for.
     * @return this, never null
     */
    public @Nonnull ApiSearchCommandBuilder anyStartsWith(@Nonnull String value) {
        assert value != null && !value.isEmpty();
        // A null tag means the condition applies to every tag of the index.
        return addSearchExpression(new SearchCondition(null, SearchCondition.SearchTermOperator.StartsWith, value));
    }

    /**
     * Creates a new condition with the specified operator for tags which equals the specified value.
     *
     * @param tag the tag name.
     * @param value the value that must searched for.
     * @return this, never null
     */
    public @Nonnull ApiSearchCommandBuilder equals(@Nonnull String tag, @Nullable Object value) {
        assert tag != null;
        return addSearchExpression(new SearchCondition(tag, SearchCondition.SearchTermOperator.Equals, value));
    }

    /**
     * Creates a new condition for all tags (including {@link SearchTag#isNullTag() null-tag} of the index which equals
     * the specified value.
     *
     * @param value the value that must searched for.
     * @return this, never null
     */
    public @Nonnull ApiSearchCommandBuilder anyEquals(@Nullable Object value) {
        return addSearchExpression(new SearchCondition(null, SearchCondition.SearchTermOperator.Equals, value));
    }

    /**
     * Creates a new condition for the tag that matches all records with that tag at least once.
     *
     * @param tag the tag name.
     * @return this, never null
     */
    public @Nonnull ApiSearchCommandBuilder withValue(@Nonnull String tag) {
        assert tag != null;
        // An empty prefix matches any value, so every record having the tag matches.
        return addSearchExpression(new SearchCondition(tag, SearchCondition.SearchTermOperator.StartsWith, ""));
    }

    /**
     * Creates a new condition for the tag that matches all records that have a value for the tag.
     *
     * @return this, never null
     */
    public @Nonnull ApiSearchCommandBuilder anyWithValue() {
        return addSearchExpression(new SearchCondition(null, SearchCondition.SearchTermOperator.StartsWith, ""));
    }

    /**
     * Creates a new condition for the tag that matches all records without that tag.
     *
     * @param tag the tag name.
     * @return this, never null
     */
    public @Nonnull ApiSearchCommandBuilder withoutValue(@Nonnull String tag) {
        assert tag != null;
        // An empty phrase with no tokens is the form used for records without a value for the tag.
        PhraseSearchExpression psse = new PhraseSearchExpression(tag, SearchCondition.SearchTermOperator.Equals, "", Collections.emptySet());
        return addSearchExpression(psse);
    }

    /**
     * Add a new {@link SearchExpression} to a {@link AndSearchExpression}. If the searchExpression is already part of
     * the current {@link AndSearchExpression} then does not build the SearchExpression into the
     * {@link AndSearchExpression}.
     *
     * @param searchExpression
     *            a {@link SearchExpression} which must part of the {@link AndSearchExpression}
     * @return this builder for further build calls.
     */
    public @Nonnull ApiSearchCommandBuilder addSearchExpression(@Nonnull SearchExpression searchExpression) {
        assert searchExpression != null;
        List<SearchExpression> searchExpressions;
        // A pending OR group takes only this one condition. Any further conditions go back to the
        // AND list unless or() is called again.
        if (orExpression != null) {
            searchExpressions = orExpression;
            orExpression = null;
        } else {
            searchExpressions = expressions;
        }
        // A condition equal to one already in the target list (the OR group or the AND list) is
        // not added twice.
        if (!searchExpressions.contains(searchExpression)) {
            searchExpressions.add(searchExpression);
        }
        return this;
    }
}
