/*
 * Defines a named extension that supplies search suggestions to the UI. It offers paged suggestion
 * lookups, the set of available tag names and an optional warning for each search term. The nested
 * JSON types carry the results, and SuggestedEntry turns each SuggestedValue into a key, an
 * HTML-encoded display name and a data type. addSuggestedField gathers the display names of
 * suggested tags, recursing through two-stage join tags.
 */
package com.inet.lib.ui;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.NamedExtension;
import com.inet.search.SearchDataType;
import com.inet.search.SuggestedValue;
import com.inet.search.command.JoinTokenMatcher;
import com.inet.search.index.SuggestedTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface UISearchSuggestions extends NamedExtension
{
    @JsonData
    class SuggestedEntry extends LocalizedKey
    {
        private SearchDataType dataType;

        public SuggestedEntry( @Nonnull SuggestedValue suggestion )
        {
            // The display name is HTML-encoded before it reaches the UI, while the key is passed
            // on unchanged.
            super( suggestion.getKey(), StringFunctions.encodeHTML( suggestion.getDisplayName(), false ) );
            dataType = suggestion.getDataType();
        }
    }

    @JsonData
    class LoadSuggestionsResponse
    {
        private ArrayList<SuggestedEntry> tags = new ArrayList<>();

        private boolean hasMore;

        private int pageCount;

        public LoadSuggestionsResponse( ArrayList<SuggestedEntry> tags, boolean hasMore, int pageCount )
        {
            this.tags = tags;
            this.hasMore = hasMore;
            this.pageCount = pageCount;
        }
    }

    /**
     * Get the suggestions for a search term.
     *
     * @param searchTerm the search term
     * @param pageCount the page count
     * @return the suggestions to show
     */
    @Nonnull
    LoadSuggestionsResponse getSuggestions( @Nonnull String searchTerm, int pageCount );

    @Nonnull
    Set<@Nonnull String> getAvailableTags();

    /**
     * By default, no term produces a warning.
     */
    default @Nullable String getWarning(@Nonnull String searchTerm) {
        return null;
    }

    default void addSuggestedField(@Nonnull Set<@Nonnull String> result, Collection<? extends @Nonnull SuggestedTag> suggestedTags) {
        // A null collection adds nothing and leaves result unchanged.
        if (suggestedTags != null) {
            for (SuggestedTag tag : suggestedTags) {
                // Tags that are not flagged as suggested are skipped, and so are their join
                // parents and children.
                if (tag.isSuggestedTag()) {
                    addTagNames(result, tag);
                }
            }
        }
    }

    // adds the display name of the tag; two-stage join tags also add their parent and child tags
    private static void addTagNames(@Nonnull Set<@Nonnull String> result, @Nonnull SuggestedTag tag) {
        // For a two-stage join J with parent P and child C, the names come from P first, then C,
        // then J itself. Because result is a Set, a repeated name is kept only once.
        if (tag instanceof JoinTokenMatcher joinTokenMatcher && joinTokenMatcher.useTwoStage()) {
            addTagNames(result, joinTokenMatcher.getParentSuggestedTag());
            addTagNames(result, joinTokenMatcher.getChildSuggestedTag());
        }
        result.add(tag.getDisplayName());
    }

}
