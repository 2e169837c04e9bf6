package com.inet.search;

import com.inet.search.index.SearchTagProvider;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Creates the HTML lines that show a search result entry.
 */
public interface ResultLineFactory
{

    /**
     * Create the first line: the display name with the matched values highlighted.
     *
     * @param matchedElements the matched values by the names of the tags
     * @param displayName the display name of the entry
     * @param fieldsIncludeInDisplayName the tags whose values are part of the display name
     * @return the line
     */
    String createFirstResultLine( Map<String, List<String>> matchedElements, String displayName, List<String> fieldsIncludeInDisplayName );

    /**
     * Create the second line: the name and value of a further tag.
     *
     * @param matchedElements the matched values by the names of the tags
     * @param cacheEntry the values of the entry
     * @param fieldKeyForSecondResultLine the tag to show, can be null
     * @param searchTagProvider the provider of the tags, can be null
     * @return the line or null
     */
    String createSecondResultLine( Map<String, List<String>> matchedElements, Map<String, Object> cacheEntry, String fieldKeyForSecondResultLine,
                                   @Nullable SearchTagProvider searchTagProvider );
}
