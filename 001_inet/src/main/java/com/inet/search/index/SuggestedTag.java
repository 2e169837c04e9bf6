package com.inet.search.index;

import com.inet.search.SearchDataType;

import javax.annotation.Nonnull;

/**
 * A tag that is suggested for search tasks
 */
public interface SuggestedTag {

    /**
     * An ordinal number in which the suggested tag should appear in the suggested tags list. This helps to display the
     * most important tags first. Keep in mind that suggested tags with the same priority are sorted
     * alphabetically by their displayed name.
     *
     * @return priority to sort this tag in the list of suggested tags
     * @see #getDisplayName()
     */
    default int getPriority() {
        // Tags keeping this default all share priority 0 and are ordered only by display name.
        return 0;
    }

    /**
     * @return the tag to search
     */
    @Nonnull
    String getTag();

    /**
     * @return true if the {@link #getTag()} returns a valid search tag
     */
    boolean isSuggestedTag();

    /**
     * The Display Name of the suggested Tag
     *
     * @return the display name
     */
    @Nonnull
    String getDisplayName();

    /**
     * Defines if the tag should be included in a text search. This can be onl false if a tag does not provide a human
     * readable text.
     *
     * @return true if the tag is included into a simple text search, not only a tag search.
     */
    default boolean isTextSearchEnabled() {
        // Only tags whose values are not human-readable text should return false.
        return true;
    }

    /**
     * The type of the tag values
     *
     * @return the value type of this tag. Default to {@link SearchDataType#String}
     */
    default @Nonnull SearchDataType getDataType() {
        return SearchDataType.String;
    }
}
