package com.inet.search;

import com.inet.search.index.SearchTagProvider;

import java.util.Map;

/**
 * Builds the display name of a search result entry.
 */
public interface DisplayNameCustomizer
{

    /**
     * Get the display name of an entry and the tags whose values it contains.
     *
     * @param searchTagProvider the provider of the tags
     * @param cacheEntry the values of the entry
     * @return the display name and its tags
     */
    DisplayNameWithListOfIncludedFields getDisplayNameAndListOfIncludedFieldsFor( SearchTagProvider searchTagProvider, Map<String, Object> cacheEntry );
}
