package com.inet.usersandgroups.api.groups.search;

import com.inet.id.GUID;
import com.inet.search.DisplayNameCustomizer;
import com.inet.search.ResultLineFactory;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.SearchResultEntryAdjuster;
import com.inet.search.resultlinefactory.DefaultResultLineFactory;
import com.inet.search.veto.SearchIndexVeto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Sets up the search for user groups, manages user group search and provides search results.
 */
public class UserGroupSearchEngine {

    /** default field priority */
    public final static int DEFAULT_FIELD_PRIORITY = 100;

    /** search engine */
    private IndexSearchEngine<GUID> indexSearchEngine;

    /**
     * data cache of {@link IndexSearchEngine}
     */
    private UserGroupSearchDataCache dataCache;

    /** factory which generates the {@link SearchResultEntry search result entries} */
    private final ResultLineFactory resultLineFactory;

    /** customizer of the display name of search result entries */
    private final DisplayNameCustomizer displayNameCustomizer;
    /**
     * Optional and may stay null, so every use below is null-checked.
     */
    private SearchIndexVeto searchIndexVeto;

    public UserGroupSearchEngine(boolean recoverMode) {
        // setup index search engine
        indexSearchEngine = createSearchEngine(recoverMode);

        // set default result line factory
        resultLineFactory = new DefaultResultLineFactory();

        // set display name customizer
        displayNameCustomizer = new UserGroupDisplayNameCustomizer();

    }

    /**
     * Sets the veto which is informed about the state of the search index initialization.
     *
     * @param searchIndexVeto the veto for the search index
     */
    public void setSearchIndexVeto(@Nullable SearchIndexVeto searchIndexVeto) {
        this.searchIndexVeto = searchIndexVeto;
    }

    protected @Nonnull IndexSearchEngine<GUID> createSearchEngine(boolean recoverMode) {
        // The reindex key from createReindexKey is null unless a subclass overrides it.
        return new IndexSearchEngine<>( "usergroupsearch", createReindexKey(), recoverMode, GUID.class );
    }

    protected String createReindexKey() {
        return null;
    }


    /**
     * Initiates the search engine with the given data cache
     * 
     * @param dataCache
     *            - {@link UserGroupSearchDataCache cache data} on which the search will be based
     * @throws IOException
     *             if the index can not be opened
     */
    public void init( UserGroupSearchDataCache dataCache ) throws IOException {
        if (dataCache == null) {
            throw new IllegalArgumentException("search data cache must not be null");
        }

        // init may run only once per engine.
        if (this.dataCache != null) {
            throw new IllegalStateException("search data cache is already set");
        }

        try {
            // Assigned before anything can fail, so after a failed init a second call still throws
            // IllegalStateException.
            this.dataCache = dataCache;

            for (SearchTag tag : dataCache.getSearchTags()) {
                indexSearchEngine.addTag(tag);
            }

            // Must follow adding the tags, because the primary tag is looked up among the
            // registered ones.
            indexSearchEngine.setPrimaryTag(indexSearchEngine.getTag("groupname"));

            if (searchIndexVeto != null) {
                // The veto always moves from starting to either finished or failed, around
                // setData.
                searchIndexVeto.setStatusToStartingInitOfIndex(indexSearchEngine);
            }
            // now set data  and open search engine
            indexSearchEngine.setData(dataCache);
            if (searchIndexVeto != null) {
                searchIndexVeto.setStatusToFinishedInitOfIndex();
            }
        } catch (IOException e) {
            if (searchIndexVeto != null) {
                searchIndexVeto.setStatusToFailedInitOfIndex();
            }
            // Rethrown only after the veto has been marked as failed.
            throw e;
        }
    }

    public IndexSearchEngine<GUID> getSearchEngine() {
        return indexSearchEngine;
    }

    public boolean hasTag( String tag ) {
        return indexSearchEngine.getTag( tag ) != null;
    }

    public SearchResult<GUID> search( @Nonnull String text, //
                                                 @Nonnull List<SearchExpression> expressions, //
                                                 @Nonnull List<SearchExpression> boostingExpressions, //
                                                 int maxResults, //
                                                 @Nullable SearchID searchID ) {
        // Searches all registered tags with the engine's own token matcher.
        return search( text, expressions, boostingExpressions, maxResults, searchID, indexSearchEngine.getTags(), indexSearchEngine.getTokenMatcher() );
    }

    /**
     * Starts the search based on search phrase
     * 
     * @param text
     *            all relevant characters should be readable
     * @param expressions
     *            for restricting search result
     * @param boostingExpressions
     *            for influencing search score
     * @param maxResults
     *            maximum number of search results
     * @param searchID
     *            ID for the search execution (can be null)
     * @param tags
     *            that should be used for searching
     * @param tokenMatcher
     *            with which the text is split
     * @return the found user groups as a {@link SearchResult search result}
     */
    public SearchResult<GUID> search( @Nonnull String text, //
                                                 @Nonnull List<SearchExpression> expressions, //
                                                 @Nonnull List<SearchExpression> boostingExpressions, //
                                                 int maxResults, //
                                                 @Nullable SearchID searchID, //
                                                 @Nonnull Set<SearchTag> tags, //
                                                 @Nullable List<TokenMatcher<GUID>> tokenMatcher ) {
        // maxResults also limits the cache lookup below, so zero or less is rejected up front.
        if (maxResults <= 0) {
            throw new IllegalArgumentException("max number of search result entries must be greater than zero");
        }

        // build command
        TextSearchCommandBuilder commandBuilder = new TextSearchCommandBuilder(tags, (List) tokenMatcher, text);
        SearchCommand command = commandBuilder.build();
        command.setID(searchID);

        // add the fixed expressions
        AndSearchExpression fixedExpressionContainer = new AndSearchExpression();
        // Taken before the caller's expressions are appended below, so the adjuster's container
        // holds only the expressions built from the text.
        fixedExpressionContainer.addAll(command.getSearchExpression());

        // add the extra expression to command
        List<SearchExpression> searchExpression = command.getSearchExpression();
        // Appends to the command's own expression list, so these expressions restrict the executed
        // search.
        searchExpression.addAll(expressions);

        // add boosting expression
        for (SearchExpression boostingExpression : boostingExpressions) {
            command.addBoostingExpression( boostingExpression );
        }

        // execute search
        SearchResult<GUID> result = indexSearchEngine.search(command);

        // generate full list of final search result entries
        List<SearchResultEntry<GUID>> unadjustedEntries = result.getEntries();
        // retrieve all cache entries
        List<GUID> guids = (List<GUID>) unadjustedEntries.stream().map( SearchResultEntry::getId ).collect( Collectors.toList() );
        // Only up to maxResults entries get a cache entry, in the engine's result order. Hits
        // beyond that are dropped in the loop below.
        Map<GUID, Map<String, Object>> cacheEntries = dataCache.getCacheEntries(guids, maxResults);


        // adjust each search result entry
        SearchResultEntryAdjuster searchResultEntryAdjuster = new SearchResultEntryAdjuster<>( resultLineFactory, //
                                                                                               displayNameCustomizer, //
                                                                                               indexSearchEngine, //
                                                                                               fixedExpressionContainer );

        List<SearchResultEntry<GUID>> adjustedEntries = new ArrayList<>();
        for (SearchResultEntry<GUID> unadjustedEntry : unadjustedEntries) {
            Map<String, Object> cacheEntry = cacheEntries.get(unadjustedEntry.getId());
            // Skips hits beyond maxResults and groups no longer present in the group info map.
            if (cacheEntry == null) {
                continue;
            }
            searchResultEntryAdjuster.processEntry(unadjustedEntry, cacheEntry);
            adjustedEntries.add(unadjustedEntry);
        }
        // Sorted by the entries' natural order only after they have been adjusted.
        Collections.sort(adjustedEntries);

        // generate final result
        boolean isPartialResult = result.isPartialResult() || unadjustedEntries.size() > adjustedEntries.size();

        // The result is partial when the engine says so or when any hit was dropped. Example: 30
        // hits with maxResults 10 keep 10 entries and set the flag.
        return new SearchResult<>(adjustedEntries, isPartialResult);
    }


}
