package com.inet.plugin.help;

import java.util.List;

/**
 * Result data structure for search operations. Contains Tokens encountered during found document
 * retrieval and index lookup, as well as help page records of help pages matching the search
 * query.
 */
public class HelpSearchResult
{

    private List<String> searchableTokens;

    private List<HelpSearchRecord> helpPageRecords;

    /**
     * Create a new search result
     * 
     * @param searchableTokens the token lookup results
     * @param helpPageRecords the found help pages
     * @see #getSearchableTokens()
     * @see #getHelpPageRecords()
     */
    public HelpSearchResult( List<String> searchableTokens, List<HelpSearchRecord> helpPageRecords )
    {
        // Null lists are rejected up front so the getters never return null. Empty lists are
        // allowed.
        if( searchableTokens == null )
        {
            throw new IllegalArgumentException( "given list of searchable tokens must not be null" );
        }

        if( helpPageRecords == null )
        {
            throw new IllegalArgumentException( "given list of help page records must not be null" );
        }

        // The lists are stored as given, not copied, so later changes by the caller show through
        // the getters.
        this.searchableTokens = searchableTokens;
        this.helpPageRecords = helpPageRecords;
    }

    /**
     * @return the tokens gathered during search
     */
    public List<String> getSearchableTokens()
    {
        return searchableTokens;
    }

    /**
     * @return the matching help pages
     */
    public List<HelpSearchRecord> getHelpPageRecords()
    {
        return helpPageRecords;
    }

}
