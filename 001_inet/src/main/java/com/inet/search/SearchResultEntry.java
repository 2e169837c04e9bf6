package com.inet.search;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * One entry of a {@link SearchResult}. Entries are ordered by relevance.
 *
 * @param <ID> the type of the ids
 */
public interface SearchResultEntry<ID> extends Comparable<SearchResultEntry<ID>>
{

    /**
     * @return the id of the found entry
     */
    ID getId();

    /**
     * @return the first result line as HTML, the display name with the matches highlighted
     */
    String getFirstResultLine();

    /**
     * @return the second result line as HTML, a further field of the entry, or null
     */
    @Nullable
    String getSecondResultLine();

    /**
     * @return the names of the tags in which the search has matched
     */
    Set<String> getMatchedFields();

    /**
     * Set the factory that creates the result lines.
     *
     * @param resultLineFactory the factory
     */
    void setResultLinesFactory( ResultLineFactory resultLineFactory );

    /**
     * Set the values of the entry.
     *
     * @param cacheEntry the values, by the names of the tags
     */
    void setCacheEntry( Map<String, Object> cacheEntry );

    /**
     * Set the tags whose values are part of the display name.
     *
     * @param fieldsIncludeInDisplayName the names of the tags
     */
    void setFieldsInculdeInDisplayName( List<String> fieldsIncludeInDisplayName );

    /**
     * Set the display name of the entry.
     *
     * @param displayName the display name
     */
    void setDisplayName( @Nullable Comparable displayName );

    /**
     * Set the tag that is shown in the second result line.
     *
     * @param fieldKeyForSecondResultLine the name of the tag
     */
    void setFieldKeyForSecondResultLine( String fieldKeyForSecondResultLine );
}
