package com.inet.search.command;

import com.inet.error.ErrorCode;
import com.inet.http.servlet.ClientLocale;
import com.inet.search.SearchTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The search command executed on an index.
 */
public class SearchCommand implements Cloneable {

    @Nonnull
    private Locale locale;
    @Nonnull
    private AndSearchExpression searchExpression;
    /**
     * Null until the first addBoostingExpression call.
     */
    private List<SearchExpression> boostingExpressions;
    // the following expressions are visible as tags, used to show the user how the boostingExpressions ranking has been applied
    private List<SearchExpression> visibleBoostingExpressions;
    /**
     * Stored as passed, not copied. Commands built without a map get an immutable empty map.
     */
    @Nonnull
    private final Map<String, Integer> priorities;
    /**
     * Null means all tags declared for the index.
     */
    @Nullable
    private Set<SearchTag> tags;
    /**
     * Null means all matchers the index knows.
     */
    private List<TokenMatcher<?>> tokenMatcher;
    private List<Predicate<?>> filters;
    /**
     * Default maximum number of result entries.
     */
    private int resultLimit = 100000;
    /**
     * The optional SearchID
     */
    private SearchID id;

    /**
     * Creates a new {@link SearchCommand} with the provided {@link SearchExpression}.
     *
     * @param leftOperand the properties name
     * @param searchTermOperator the operator to use
     * @param rightOperand the value to search
     */
    public SearchCommand(@Nullable String leftOperand, @Nonnull SearchCondition.SearchTermOperator searchTermOperator,
            @Nullable Object rightOperand) {
        this(new SearchCondition(leftOperand, searchTermOperator, rightOperand));
    }

    /**
     * Creates a new {@link SearchCommand} with the provided {@link SearchExpression}.
     *
     * @param locale the locale to use
     * @param leftOperand the properties name
     * @param searchTermOperator the operator to use
     * @param rightOperand the value to search
     */
    public SearchCommand(@Nonnull Locale locale, @Nullable String leftOperand,
            @Nonnull SearchCondition.SearchTermOperator searchTermOperator, @Nonnull Object rightOperand) {
        this(locale, new SearchCondition(leftOperand, searchTermOperator, rightOperand));
    }

    /**
     * Creates a new {@link SearchCommand} with multiple {@link SearchExpression} that are combined via the 'and'
     * syntax.
     *
     * @param searchExpressions the search expressions, not null
     */
    public SearchCommand(@Nonnull SearchExpression... searchExpressions) {
        // The locale is taken from the current thread when the command is created, not when it is
        // executed.
        this(ClientLocale.getThreadLocale(), searchExpressions);
    }

    /**
     * Creates a new {@link SearchCommand} with multiple {@link SearchExpression} that are combined via the 'and'
     * syntax.
     *
     * @param locale the locale to use
     * @param searchExpressions the search expressions, not null
     */
    public SearchCommand(@Nonnull Locale locale, @Nonnull SearchExpression... searchExpressions) {
        this(locale, new AndSearchExpression(), Collections.emptyMap());
        for (SearchExpression searchExpression : searchExpressions) {
            this.searchExpression.add(searchExpression);
        }
    }

    /**
     * Creates a new {@link SearchCommand}.
     *
     * @param searchExpression a subclass of {@link SearchExpression} to search for
     * @param priorities A Map containing the priorities of properties.
     */
    public SearchCommand(@Nonnull SearchExpression searchExpression, @Nonnull Map<String,Integer> priorities) {
        this(ClientLocale.getThreadLocale(), searchExpression, priorities);
    }

    /**
     * Creates a new {@link SearchCommand}.
     *
     * @param locale the locale to use
     * @param searchExpression a subclass of {@link SearchExpression} to search for
     * @param priorities A Map containing the priorities of properties.
     */
    public SearchCommand(@Nonnull Locale locale, @Nonnull SearchExpression searchExpression,
            @Nonnull Map<String,Integer> priorities) {
        this(locale, searchExpression, priorities, null, null);
    }

    /**
     * Creates a new {@link SearchCommand}.
     *
     * @param locale the locale to use
     * @param searchExpression a subclass of {@link SearchExpression} to search for
     * @param priorities A Map containing the priorities of properties.
     * @param tags null means: use all tags which are declared during building the index
     * @param tokenMatcher null means: use all tokens the index knows
     */
    public SearchCommand(@Nonnull Locale locale, @Nonnull SearchExpression searchExpression,
            @Nonnull Map<String,Integer> priorities, @Nullable Set<SearchTag> tags,
            @Nullable List<TokenMatcher<?>> tokenMatcher) {
        // An AND expression is used directly, not copied, so later changes to it change this
        // command. Any other expression is wrapped in a new AND.
        if (searchExpression instanceof AndSearchExpression) {
            this.searchExpression = (AndSearchExpression)searchExpression;
        } else {
            this.searchExpression = new AndSearchExpression();
            this.searchExpression.add(searchExpression);
        }
        this.priorities = priorities;
        this.tags = tags;
        this.tokenMatcher = tokenMatcher;
        // A null locale fails here with an exception.
        this.locale = Objects.requireNonNull(locale);
    }

    /**
     * Adds a new filter {@link Predicate} to the search done by {@link IndexSearchEngine}.
     *
     * @param filter a Predicate-instance to add
     */
    public void addFilter(Predicate<?> filter) {
        // Created lazily, so getFilters returns null until the first filter is added.
        if (filters == null) {
            filters = new ArrayList<>();
        }
        filters.add(filter);
    }

    /**
     * Adds a new boosting {@link SearchExpression} to the search done by {@link IndexSearchEngine}.
     *
     * @param expression a {@link SearchExpression}-instance to add
     */
    public void addBoostingExpression(SearchExpression expression) {
        if (boostingExpressions == null) {
            boostingExpressions = new ArrayList<>();
        }
        boostingExpressions.add(expression);
    }

    /**
     * Adds a new visible boosting {@link SearchExpression} to the search done by {@link IndexSearchEngine}. Tags of
     * these boosting expressions should be shown to the user, so the user understands how the search results are
     * ranked.
     *
     * @param expression a {@link SearchExpression}-instance to add
     */
    void addVisibleBoostingExpression(SearchExpression expression) {
        if (visibleBoostingExpressions == null) {
            visibleBoostingExpressions = new ArrayList<>();
        }
        visibleBoostingExpressions.add(expression);
    }

    /**
     * @return locale
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * @return searchExpression
     */
    public @Nonnull AndSearchExpression getSearchExpression() {
        return searchExpression;
    }

    /**
     * @return boostingExpressions
     */
    public @Nullable List<SearchExpression> getBoostingExpressions() {
        return boostingExpressions;
    }

    /**
     * @return visibleBoostingExpressions
     */
    public @Nullable List<SearchExpression> getVisibleBoostingExpressions() {
        return visibleBoostingExpressions;
    }

    /**
     * @return the Properties
     */
    public @Nonnull Map<String, Integer>  getPriorities() {
        return priorities;
    }

    /**
     * Get all (optional) {@link SearchTag}s
     *
     * @return tags or null for all tags
     */
    public @Nullable Set<SearchTag> getTags() {
        return tags;
    }

    /**
     * Set the {@link SearchTag}s
     *
     * @param tags null for all tags
     */
    public void setTags(@Nullable Set<SearchTag> tags) {
        this.tags = tags;
    }

    /**
     * @param tokenMatcher The {@link TokenMatcher}-{@link List} to add
     */
    public <ID> void setTokenMatcher(@Nullable List<TokenMatcher<ID>> tokenMatcher) {
        // The element type is erased; the list is stored as is, without copying.
        @SuppressWarnings("unchecked")
        List<TokenMatcher<?>> dummy = (List)tokenMatcher;
        this.tokenMatcher = dummy;
    }

    /**
     * @return tokenMatcher
     */
    @SuppressWarnings("unchecked")
    public <ID> @Nullable List<TokenMatcher<ID>> getTokenMatcher() {
        return (List)tokenMatcher;
    }

    /**
     * @return The Predicates registered with the search command on invoking
     *         {@link #addFilter(Predicate)}
     */
    @SuppressWarnings("unchecked")
    public <ID> @Nullable List<Predicate<ID>> getFilters() {
        @SuppressWarnings("rawtypes")
        List filter = filters;
        return (List<Predicate<ID>>)filter;
    }

    /**
     * Define the maximum result entries
     *
     * @param resultLimit maximum number
     */
    public void setResultLimit(int resultLimit) {
        this.resultLimit = resultLimit;
    }

    /**
     * The limit for the search
     *
     * @return number of result elements
     */
    public int getResultLimit() {
        return resultLimit;
    }

    /**
     * Set the optional ID.
     *
     * @param id the id to use
     */
    public void setID(@Nullable SearchID id) {
        this.id = id;
    }

    /**
     * Get the ID.
     *
     * @return the id or null
     */
    public @Nullable SearchID getID() {
        return id;
    }

    @Override
    public @Nonnull SearchCommand clone() {
        try {
            // The clone gets its own AND expression and copies of the boosting and filter lists,
            // but their elements are shared. Priorities, tags, token matchers and ID are shared
            // with the original.
            SearchCommand command = (SearchCommand)super.clone();
            command.searchExpression = (AndSearchExpression)this.searchExpression.clone();
            if(boostingExpressions!=null) {
                command.boostingExpressions = new ArrayList<>( boostingExpressions );
            }
            if(visibleBoostingExpressions!=null) {
                command.visibleBoostingExpressions = new ArrayList<>( visibleBoostingExpressions );
            }
            if (filters != null) {
                command.filters = new ArrayList<>(filters);
            }
            return command;
        } catch (CloneNotSupportedException e) {
            // Not reached, since this class implements Cloneable.
            throw ErrorCode.throwAny(e);
        }
    }

}
