package com.inet.search.command;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.SuggestedTag;
import com.inet.search.index.TagIndex;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizerWithoutNormalize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link TokenMatcher} which adds a join to another index.
 *
 * @param <ID> the id type of the index entries.
 */
public class JoinTokenMatcher<ID> implements ConditionTokenMatcher<ID> {

    private final IndexSearchEngine<ID> parentSearchEngine;
    @Nonnull
    private final SearchTag parentSearchTag;
    @Nonnull
    private final SearchTag searchTag;
    private final IndexSearchEngine<ID> childSearchEngine;
    private final boolean isUsedForFreeSearch;
    private final int priority;

    /**
     * Create a JoinTokenMatcher with the priority of the parent tag.
     *
     * @deprecated use {@link #JoinTokenMatcher(IndexSearchEngine, SearchTag, IndexSearchEngine, SearchTag, boolean, int)}
     */
    @Deprecated
    public JoinTokenMatcher(IndexSearchEngine<ID> parentSearchEngine, @Nonnull SearchTag parentSearchTag,
                             IndexSearchEngine<ID> searchEngine, @Nonnull SearchTag searchTag, boolean isUsedForFreeSearch ) {
        // Every matcher built this way gets exactly the parent tag's priority.
        this(parentSearchEngine, parentSearchTag, searchEngine, searchTag, isUsedForFreeSearch,
                parentSearchTag.getPriority());
    }

    /**
     * Create a JoinTokenMatcher.
     */
    public JoinTokenMatcher(IndexSearchEngine<ID> parentSearchEngine, @Nonnull SearchTag parentSearchTag,
                             IndexSearchEngine<ID> searchEngine, @Nonnull SearchTag searchTag, boolean isUsedForFreeSearch,
                             int priority) {
        this.parentSearchEngine = parentSearchEngine;
        this.parentSearchTag = parentSearchTag;
        this.childSearchEngine = searchEngine;
        this.searchTag = searchTag;
        this.isUsedForFreeSearch = isUsedForFreeSearch;
        this.priority = priority;
    }

    /**
     * Adds a JoinTokenMatcher for each of the child tags to the parent IndexSearchEngine.
     * @param parentSearchEngine IndexSearchEngine.
     * @param parentTag of the key of the join (in local index).
     * @param childSearchEngine IndexSearchEngine.
     * @param childTags of the key of the join (in child index).
     * @param isUsedForFreeSearch true if the join should be taken into account during a free search
     */
    public static void addToIndex(@Nonnull IndexSearchEngine<?> parentSearchEngine, @Nonnull String parentTag,
                                  IndexSearchEngine<?> childSearchEngine, Collection<String> childTags,
                                  boolean isUsedForFreeSearch) {
        // An unknown parent tag fails here, before any matcher has been registered.
        SearchTag parentSearchTag = Objects.requireNonNull(parentSearchEngine.getTag(parentTag));

        // we calculate some priortiy values to be able to adjust
        // the importance of the generated JoinTokenMatchers
        // in relation to other (non-Join) TokenMatchers
        int maxChildPriority = Integer.MIN_VALUE;
        int minChildPriority = Integer.MAX_VALUE;
        for( SearchTag childSearchTag : childSearchEngine.getTags() ) {
            String childSearchTagString = childSearchTag.getTag();
            if( childTags.contains( childSearchTagString ) ) {
                int priority = childSearchTag.getPriority();
                maxChildPriority = Math.max( maxChildPriority, priority );
                minChildPriority = Math.min( minChildPriority, priority );
            }
        }
        // If no child tag matches, MIN_VALUE minus MAX_VALUE wraps around to 1, and the loop below
        // adds nothing.
        int diff = maxChildPriority - minChildPriority;
        // The spread of child priorities is compressed to roughly ten steps. Example: children at
        // 100, 50 and 0 give diff 100 and step 10. Any diff under 20 gives step 1.
        int valueRangeStep = Math.max( 1, diff/10 );

        for( SearchTag childSearchTag : childSearchEngine.getTags() ) {
            String childSearchTagString = childSearchTag.getTag();
            if(childTags.contains(childSearchTagString)) {
                // we let the JoinTokenMatcher inherit the priority
                // of the childTag
                // -> The JoinTokenMatcher is more important
                //    than the parentTag by itself !

                int childPriorityDiff = childSearchTag.getPriority() - maxChildPriority;
                // The highest child gets the parent priority and the others go below it. With step
                // 10, a child at 50 gives diff -50 and priority parent - 5. Division truncates
                // toward zero, so -55 also gives - 5.
                int priority = parentSearchTag.getPriority() + childPriorityDiff/valueRangeStep;
                // raw type because the id types of both engines are unknown here
                JoinTokenMatcher matcher = new JoinTokenMatcher(parentSearchEngine, parentSearchTag,
                        childSearchEngine, childSearchTag, isUsedForFreeSearch, priority);
                // One matcher is registered per matching child tag, named "child-parent".
                parentSearchEngine.addTokenMatcher(matcher);
            }
        }
    }

    /**
     * Removes the JoinTokenMatchers of the child tags from the parent IndexSearchEngine.
     * @param parentSearchEngine IndexSearchEngine.
     * @param parentTag of the key of the join (in local index).
     * @param childTags of the key of the join (in child index).
     */
    public static <ID> void removeFromIndex(@Nonnull IndexSearchEngine<ID> parentSearchEngine, @Nonnull String parentTag, Collection<String> childTags) {
        List<TokenMatcher<ID>> tokenMatchers = parentSearchEngine.getTokenMatcher();
        // A null list means no matchers are registered, so there is nothing to remove.
        if (tokenMatchers == null) {
            return;
        }
        // Iterate over a copy, because removeTokenMatcher changes the engine's list during the
        // loop.
        List<TokenMatcher<ID>> removedTokenMatchers = new ArrayList<>(tokenMatchers);
        for (TokenMatcher<ID> removedTokenMatcher : removedTokenMatchers) {
            if (removedTokenMatcher instanceof JoinTokenMatcher) {
                String tagName = removedTokenMatcher.getTag();
                for (String removeTag : childTags) {
                    // Matching uses only the combined name. Any join matcher named "child-parent"
                    // is removed, whichever child engine it points to.
                    if (tagName.equals(combineTags(removeTag, parentTag))) {
                        parentSearchEngine.removeTokenMatcher(removedTokenMatcher);
                        // Each matcher needs to be removed only once, even if several child tags
                        // are listed.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Combines the child tags and the parent tag to the tag name of this join.
     *
     * @param tag1 child tag
     * @param tag2 parent tag
     * @return the tag name of the join, never null
     */
    private static @Nonnull String combineTags(String tag1, String tag2) {
        // Example: child "category" and parent "owner" give "category-owner".
        return tag1 + "-" + tag2;
    }

    /** {@inheritDoc}  */
    @Override
    public @Nonnull String getTag() {
        return combineTags(searchTag.getTag(), parentSearchTag.getTag());
    }

    /** {@inheritDoc}  */
    @Override
    public int getPriority() {
        return priority;
    }

    /** {@inheritDoc}  */
    @Override
    public @Nonnull String getDisplayName() {
        return searchTag.getDisplayName() + " (" + parentSearchTag.getDisplayName() + ")";
    }

    /** {@inheritDoc}  */
    @Override
    public @Nonnull SearchExpression createSearchExpression(@Nonnull final String searchPhrase,
                                                            @Nonnull final SearchTermOperator searchTermOperator,
                                                            final boolean quote, boolean forceEnglishForStopWords) {
        // special case of an empty value, select the values to match all values of the remote index
        if (searchPhrase.isEmpty() && !quote && searchTermOperator == SearchTermOperator.StartsWith && searchTag.isEmptyJoinValueMatchingAll()) {
            // The subclass renders the original phrase in toPhrase, so the search text round-trips
            // even though the expression matches everything.
            return new MatchAllSearchExpression() {
                @Override
                public void toPhrase(@Nonnull StringBuilder builder, @Nonnull IndexSearchEngine<?> searchEngine, boolean useGenericLocale) {
                    appendPhrase(builder, useGenericLocale, searchPhrase, quote);
                }
            };
        }
        return createTagExpression(searchPhrase, searchTermOperator, quote, searchTag, forceEnglishForStopWords);
    }

    private @Nonnull SearchExpression createTagExpression(@Nonnull final String searchPhrase,
                                                          @Nonnull final SearchTermOperator searchTermOperator,
                                                          final boolean quote, @Nullable SearchTag tag,
                                                          boolean forceEnglishForStopWords) {
        SearchCommand command = new SearchCommand();
        // A null tag makes the child condition apply to all tags of the child index.
        String tagName = tag != null ? tag.getTag() : null;
        if (quote) {
            // Without a tag, the quoted phrase is handled like a String tag.
            SearchDataType dataType = tag != null ? tag.getDataType() : SearchDataType.String;
            switch (dataType) {
                case IntegerMap:
                case StringMap:
                    // the map types need the key-value tag
                    SearchCondition expression = new SearchCondition(tagName, searchTermOperator,
                            searchPhrase, !forceEnglishForStopWords);
                    command.getSearchExpression().add(expression);
                    break;
                default:
                    SearchTokenizer tokenizer = tag != null ? tag.getTokenizer() : null;
                    if (tokenizer == null) {
                        // search for the separate words
                        tokenizer = TextSearchTokenizerWithoutNormalize.DEFAULT;
                    }
                    Set<String> searchTokenSet = new HashSet<>();
                    // Splits on single whitespace characters; consecutive spaces produce empty
                    // words.
                    String[] words = searchPhrase.split( "\\s" );
                    for (String word: words) {
                        searchTokenSet.addAll(tokenizer.tokens(word, 1));
                    }
                    try {
                        // If this throws, nothing is added and the sub command keeps no condition.
                        SearchExpression phraseExpression = new PhraseSearchExpression(tagName, searchTermOperator, searchPhrase, searchTokenSet);
                        command.getSearchExpression().add(phraseExpression);
                    } catch (IllegalArgumentException exc) {
                        // happens with an empty token set
                    }
            }
        } else {
            try {
                // The values must be tokenized like the join values
                Object tokenizedSearchPhrase = searchPhrase;
                if (tag != null) {
                    switch (tag.getDataType()) {
                        // no tokenizing for the map types
                        case IntegerMap:
                        case StringMap:
                            break;
                        default:
                            // The phrase is converted the same way as the child tag's index
                            // tokens. Otherwise it could not match the stored join values.
                            tokenizedSearchPhrase = TagIndex.convertToken(tokenizedSearchPhrase, tag);
                    }
                }
                // it is assumed that the join tokens are normalized
                SearchExpression expression;
                if (tag != null && tag.useSubtractSearchExpression(searchTermOperator)) {
                    // The Equals condition is wrapped, so the requested operator itself is not
                    // used on this path.
                    expression = new SubtractSearchExpression(
                            new SearchCondition(tagName, SearchTermOperator.Equals, tokenizedSearchPhrase, !forceEnglishForStopWords));
                } else {
                    expression = new SearchCondition(tagName, searchTermOperator, tokenizedSearchPhrase, !forceEnglishForStopWords);
                }
                command.getSearchExpression().add(expression);
            } catch (RuntimeException ignore) {
                // tokenizing error
            }
        }
        // Parent records match when their parent tag value is IN the result of the child search.
        // toPhrase renders the user's original phrase.
        return new JoinSearchCondition(parentSearchTag.getTag(), childSearchEngine, command) {
            @Override public void toPhrase(@Nonnull StringBuilder builder, @Nonnull IndexSearchEngine<?> searchEngine, boolean useGenericLocale) {
                appendPhrase(builder, useGenericLocale, searchPhrase, quote);
            }
        };
    }

    /**
     * @param builder the {@link StringBuilder}
     * @param normalizedTag true append the tag name, false append display name
     * @param searchPhrase the search phrase
     * @param quote true append the phrase quoted
     */
    private void appendPhrase(@Nonnull StringBuilder builder, boolean normalizedTag, @Nonnull String searchPhrase, boolean quote) {
        // true uses the combined "child-parent" tag name, false uses the display name.
        builder.append(TextSearchCommandBuilder.normalizedTagDisplayName(normalizedTag ? getTag() : getDisplayName()));
        builder.append(':');
        if (quote) {
            // Double quotes are used unless the phrase contains one, then single quotes. Example:
            // say "hi" becomes 'say "hi"'.
            int quoteCharacter = searchPhrase.indexOf('"') < 0 ? '"' : '\'';
            builder.append((char)quoteCharacter).append(searchPhrase).append((char)quoteCharacter);
        } else {
            builder.append(searchPhrase);
        }
    }


    SearchExpression createValueExpression( @Nonnull String value,  @Nonnull SearchTermOperator searchTermOperator, boolean equals ) {
        // An empty value builds a condition on the parent tag only and never queries the child
        // index.
        if (value.isEmpty()) {
            if (equals) {
                // searches for all records which contains no join-values
                return new PhraseSearchExpression(parentSearchTag.getTag(), searchTermOperator, "", Collections.emptySet());
            }
            // use the StartsWith operator here
            return new SearchCondition(parentSearchTag.getTag(), SearchTermOperator.StartsWith, "", true);
        }
        // Non-empty values search all child tags (tag null). equals selects the quoted, literal
        // path.
        return createTagExpression(value, searchTermOperator, equals, null, false);
    }


    /** {@inheritDoc}  */
    @Override
    public boolean isSuggestedTag() {
        return searchTag.isSuggestedTag();
    }

    /** {@inheritDoc}  */
    @Override
    public boolean isUsedForFreeSearch() {
        return isUsedForFreeSearch;
    }

    /** {@inheritDoc}  */
    @Override
    public @Nonnull Iterator<String> createDisplayValuesIterator( String startsWith, Predicate<ID> filterPredicate ) {
        Predicate<ID> parentPredicate;
        // Compared by identity: only the shared MATCH_ALL instance skips the parent scan.
        if( filterPredicate == IndexSearchEngine.MATCH_ALL ) {
            parentPredicate = filterPredicate;
        } else {
            Set<String> parentValues = new HashSet<>();
            // Collects the parent join values of records that pass the filter. One passing ID per
            // value is enough.
            Iterator<Map.Entry<String, Set<ID>>> it = parentSearchEngine.createEntryIterator(parentSearchTag, true);
            while( it.hasNext() ) {
                Map.Entry<String, Set<ID>> e = it.next();
                Set<ID> ids = e.getValue();
                for( ID id : ids ) {
                    if( filterPredicate.test( id ) ) {
                        parentValues.add( e.getKey() );
                        break;
                    }
                }
            }
            if( parentValues.isEmpty() ) {
                // No parent record passes, so the child index is not queried.
                return Collections.emptyIterator();
            }
            // A child entry qualifies when its ID, converted like the parent join tag, equals one
            // of the collected parent values.
            parentPredicate = id -> parentValues.contains( TagIndex.convertToken(id,parentSearchTag) );
        }
        return childSearchEngine.createDisplayValuesIterator( searchTag, startsWith, parentPredicate );
    }

    public boolean useTwoStage() {
        // Always true for join matchers.
        return true;
    }

    /**
     * The {@link SuggestedTag} of the parent/source {@link IndexSearchEngine}.
     *
     * @return tag of the parent/source index, not null
     */
    public @Nonnull SuggestedTag getParentSuggestedTag(){
        return parentSearchTag;
    }

    /**
     * The child/target {@link SuggestedTag}.
     *
     * @return tag of the child/target index, not null
     */
    public @Nonnull SuggestedTag getChildSuggestedTag(){
        return searchTag;
    }

    /**
     * The {@link IndexSearchEngine} of the index that is searched.
     *
     * @return searched index, not null
     */
    public @Nonnull IndexSearchEngine<ID> getChildSearchEngine() {
        return childSearchEngine;
    }
}
