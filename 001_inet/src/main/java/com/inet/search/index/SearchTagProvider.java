package com.inet.search.index;

import com.inet.search.SearchTag;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides {@link SearchTag}s
 */
public interface SearchTagProvider {

    /**
     * @param tag the internal tag name
     * @return the information of the tag or null if the tagging is not supported
     */
    @Nullable
    SearchTag getTag( @Nonnull String tag );

    /**
     * @return all known {@link SearchTag}
     */
    Set<SearchTag> getTags();
}
