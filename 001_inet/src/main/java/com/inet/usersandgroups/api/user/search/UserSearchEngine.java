package com.inet.usersandgroups.api.user.search;

import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.search.DisplayNameCustomizer;
import com.inet.search.ResultLineFactory;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.SearchResultEntryAdjuster;
import com.inet.search.resultlinefactory.DefaultResultLineFactory;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.persistence.UserPersistence;
import com.inet.usersandgroups.user.search.SearchTagActive;
import com.inet.usersandgroups.user.search.SearchTagLoginSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Search engine for user accounts.
 *
 */
public class UserSearchEngine
{

    private IndexSearchEngine<GUID> searchEngine;

    private UserPersistence persistence;

    private UserSearchDataCache dataCache;

    private final ResultLineFactory resultLineFactory;

    private final DisplayNameCustomizer displayNameCustomizer;

    private SearchIndexVeto searchIndexVeto;

    /**
     * Creates a simple search engine instance without additional tokenizer and matcher.
     * 
     * @param useOriginalInRecoveryMode true if index and original is used
     */
    public UserSearchEngine( boolean useOriginalInRecoveryMode )
    {
        // No additional token matchers are added.
        this( Collections.emptyList(), useOriginalInRecoveryMode );
    }

    /**
     * Creates a simple search engine instance with additional tokenizer and matcher.
     *
     * @param tokenMatcher list of additional token matcher
     * @param useOriginalInRecoveryMode true if index and original is used
     */
    public UserSearchEngine( List<TokenMatcher> tokenMatcher, boolean useOriginalInRecoveryMode )
    {
        this( new DefaultResultLineFactory(), new UserDisplayNameCustomizer(), tokenMatcher, useOriginalInRecoveryMode );
    }

    /**
     * Creates a new search engine instance.
     *
     * @param resultLineFactory the result page factory (not null)
     * @param displayNameCustomizer the display name customizer (not null)
     * @param tokenMatcher list of additional token matcher
     * @param useOriginalInRecoveryMode true if index and original is used
     */
    public UserSearchEngine( ResultLineFactory resultLineFactory, DisplayNameCustomizer displayNameCustomizer,
                             List<TokenMatcher> tokenMatcher, boolean useOriginalInRecoveryMode )
    {
        if( resultLineFactory == null )
        {
            throw new IllegalArgumentException( "result line factory must not be null" );
        }
        if( displayNameCustomizer == null )
        {
            throw new IllegalArgumentException( "display name customizer must not be null" );
        }
        if( tokenMatcher == null )
        {
            throw new IllegalArgumentException( "map of token matchers must not be null" );
        }
        // createSearchEngine and createReindexKey are called from the constructor, so overrides
        // must not depend on fields of a subclass.
        this.searchEngine = createSearchEngine( useOriginalInRecoveryMode );
        this.resultLineFactory = resultLineFactory;
        this.displayNameCustomizer = displayNameCustomizer;

        for( TokenMatcher matcher : tokenMatcher )
        {
            searchEngine.addTokenMatcher( matcher );
        }
    }

    /**
     * @param searchIndexVeto the searchIndexVeto to set
     */
    public void setSearchIndexVeto( @Nullable SearchIndexVeto searchIndexVeto )
    {
        this.searchIndexVeto = searchIndexVeto;
    }

    /**
     * Creates the engine instance.
     *
     * @param useOriginalInRecoveryMode true if index and original is used
     * @return A instance of {@link IndexSearchEngine} will the {@link GUID} as them used instance id (not null)
     */
    protected IndexSearchEngine<GUID> createSearchEngine( boolean useOriginalInRecoveryMode )
    {
        // The reindex key is passed to the index so that a changed key triggers a re-index.
        return new IndexSearchEngine<>( "usersearch", createReindexKey(), useOriginalInRecoveryMode, GUID.class );
    }

    /**
     * Get the version key that is used to detect the need to re-index the current data.
     * Overwrite this to change key and force a re-index.
     *
     * @return the key.
     */
    protected String createReindexKey()
    {
        // Per its doc, returning a different value forces a re-index of the existing data.
        return "v3";
    }

    /**
     * Initialized the search engine method must only be called once or an exception will be thrown.
     *
     * @param persistence the persistence used to load the user accounts of search results
     * @param searchDataCache search data cache that delivers the map for any entry, cannot be null
     * @throws IOException thrown if the index initialization fails and is caused by an IOException
     */
    public void init( UserPersistence persistence, UserSearchDataCache searchDataCache ) throws IOException
    {
        if( searchDataCache == null )
        {
            throw new IllegalArgumentException( "search data cache must not be null" );
        }
        // init may run only once. The data cache is assigned before indexing starts, so a second
        // call throws even if the first one failed.
        if( this.dataCache != null )
        {
            throw new IllegalStateException( "search data cache is already set" );
        }
        try
        {
            this.persistence = persistence;
            this.dataCache = searchDataCache;

            Iterable<SearchTag> searchTags = searchDataCache.loadSearchTags();
            for( SearchTag tag : searchTags )
            {
                searchEngine.addTag( tag );
            }
            // This relies on a tag with id useraccountid being among the tags loaded above.
            searchEngine.setPrimaryTag( searchEngine.getTag( "useraccountid" ) );

            if( searchIndexVeto != null )
            {
                searchIndexVeto.setStatusToStartingInitOfIndex( searchEngine );
            }

            // set data, retry with a re-index until success
            boolean success = false;
            boolean first = true;
            // The loop ends only on success. The first attempt sets the data. Every later attempt,
            // made 30 seconds after a failure, runs reIndex instead. Interrupts during the wait
            // are ignored, so they do not stop the retries.
            while( !success )
            {
                try
                {
                    if( first )
                    {
                        searchEngine.setData( searchDataCache, 4 );
                    }
                    else
                    {
                        searchEngine.reIndex();
                    }
                    success = true;
                }
                catch( Throwable e )
                {
                    first = false;
                    LogManager.getApplicationLogger().fatal( e );
                    try
                    {
                        Thread.sleep( 30_000 );
                    }
                    catch( InterruptedException interruptedEx )
                    {
                        // ignore
                    }
                }
            }
            if( searchIndexVeto != null )
            {
                searchIndexVeto.setStatusToFinishedInitOfIndex();
            }
        }
        catch( IOException ex )
        {
            if( searchIndexVeto != null )
            {
                searchIndexVeto.setStatusToFailedInitOfIndex();
            }
            throw ex;
        }

    }

    /**
     * Returns the IndexSearchEngine for search implementations.
     *
     * @return the IndexSearchEngine for search implementations.
     */
    public IndexSearchEngine<GUID> getSearchEngine()
    {
        return searchEngine;
    }

    /**
     * Checks if a tag with given id is registered in this engine instance.
     *
     * @param tagId the id of the tag to check for existence
     * @return true, if there is a tag with the given id in this engine instance, false otherwise
     */
    public boolean hasTag( String tagId )
    {
        return searchEngine.getTag( tagId ) != null;
    }

    /**
     * Searches in the index for searchPhrase using all tags and token matchers of this engine.
     * 
     * @param searchPhrase the search phrase
     * @param additionalExpressions List with additional search expressions, these have to match
     * @param boostingExpressions List with additional search expressions, these may match for better result score
     * @param maxResultEntries Maximum number of result entries
     * @param id the id used to access this search result or null
     * @return a {@link SearchResult} instance which ensures that the partial result property will be set if the result
     *         list had been cut off.
     */
    public SearchResult<GUID> search( @Nonnull String searchPhrase,
                                      @Nonnull List<SearchExpression> additionalExpressions,
                                      @Nonnull List<SearchExpression> boostingExpressions, int maxResultEntries,
                                      @Nullable SearchID id )
    {
        return search( searchPhrase, additionalExpressions, boostingExpressions, maxResultEntries, id,
                       searchEngine.getTags(), searchEngine.getTokenMatcher() );
    }

    /**
     * Searches in the index for searchPhrase using the additional search expressions.
     * 
     * @param searchPhrase the search phrase
     * @param additionalExpressions additional expressions
     * @param boostingExpressions search expressions for boosting
     * @param maxResults maximal number of results
     * @param pageID the paging id used or null
     * @param availableTags set of available search tags for this user request
     * @param tokenMatcher additional token machers if not null
     * @return the search result
     */
    public SearchResult<GUID> search( @Nonnull String searchPhrase,
                                      @Nonnull List<SearchExpression> additionalExpressions,
                                      @Nonnull List<SearchExpression> boostingExpressions, int maxResults,
                                      @Nullable SearchID pageID, @Nonnull Set<SearchTag> availableTags,
                                      @Nullable List<TokenMatcher<GUID>> tokenMatcher )
    {
        // The limit must be positive. It is also used as the load limit for the accounts of the
        // hits.
        if( maxResults <= 0 )
        {
            throw new IllegalArgumentException( "max number of search result entries must be greater than zero" );
        }

        // tokenMatcher may be null and is passed on through a raw list type.
        SearchCommand originalCommand = new TextSearchCommandBuilder( availableTags, (List)tokenMatcher, searchPhrase )
                                                                                                                  .build();
        originalCommand.setID( pageID );
        originalCommand.setResultLimit( maxResults );
        originalCommand.getSearchExpression().addAll( additionalExpressions );
        for( SearchExpression expression : boostingExpressions )
        {
            originalCommand.addBoostingExpression( expression );
        }

        return search( originalCommand );
    }

    /**
     * Searches using the command and stores the result for pagination.
     * 
     * @param command command from typed text
     * @return the search result
     */
    public @Nonnull SearchResult<GUID> search( @Nonnull SearchCommand command )
    {
        // The expressions are copied before searching and handed to the adjuster that builds the
        // result lines.
        AndSearchExpression andSearchExpression = new AndSearchExpression();
        andSearchExpression.addAll( command.getSearchExpression() );
        SearchResult<GUID> searchResult = searchEngine.search( command );
        List<SearchResultEntry<GUID>> entries = searchResult.getEntries();
        List<GUID> keys = entries.stream().map( SearchResultEntry::getId ).collect( Collectors.toList() );

        // load the user accounts of the found entries
        Map<GUID, UserAccount> accounts = persistence.load( keys, command.getResultLimit() ).stream().collect(
                                                                                                               Collectors.<UserAccount, GUID, UserAccount>toMap(
                                                                                                                                                                    UserAccount::getID,
                                                                                                                                                                    Function.identity() ) );
        SearchResultEntryAdjuster<GUID> adjuster = new SearchResultEntryAdjuster<>( resultLineFactory,
                                                                                    displayNameCustomizer, searchEngine,
                                                                                    andSearchExpression );
        // put in right order
        List<SearchResultEntry<GUID>> resultList = new ArrayList<>();
        for( SearchResultEntry<GUID> entry : entries )
        {
            UserAccount userAccount = accounts.get( entry.getId() );
            // Hits whose account cannot be loaded are dropped.
            if( userAccount != null )
            {
                // used to build result line
                Map<String, Object> map = dataCache.toMap( userAccount, false );
                // fill title and other
                adjuster.processEntry( entry, map );
                resultList.add( entry );
            }
        }
        // Entries are sorted by their natural order after processEntry has adjusted them.
        Collections.sort( resultList );
        // The result is marked partial if the index cut it off or if any hit was dropped. Example:
        // 10 hits with 8 loadable accounts gives 8 entries and a partial result.
        return new SearchResult<>( resultList,
                                   searchResult.isPartialResult() || entries.size() > resultList.size() );
    }

    /**
     * Find all active user accounts with given login source and login id.
     *
     * @param loginSource the source of the login setting
     * @param loginID the id of the login setting
     * @return Returns the search result that contains all user ids which match with the parameters and have an active
     *         user account
     */
    public SearchResult<GUID> findActiveUserAccount( String loginSource, String loginID )
    {
        // Invalid input throws before any search is made.
        LoginSettings.throwIfInvalidLoginSource( loginSource );
        LoginSettings.throwIfInvalidLoginID( loginID );

        SearchCondition activeExpression = new SearchCondition( "active", SearchCondition.SearchTermOperator.Equals,
                                                                 SearchTagActive.valueAsString( true ) );
        SearchCondition loginSettingExpression = new SearchCondition( "loginsettings",
                                                                       SearchCondition.SearchTermOperator.Equals,
                                                                       SearchTagLoginSettings
                                                                                             .settingsAsToken( loginSource,
                                                                                                               loginID ) );
        AndSearchExpression searchExpression = new AndSearchExpression();
        searchExpression.add( loginSettingExpression );
        searchExpression.add( activeExpression );

        SearchCommand searchCommand = new SearchCommand( searchExpression );

        // Returns the raw index result. No accounts are loaded and no result lines are built.
        return searchEngine.search( searchCommand );
    }

    /**
     * Searches for all users which are members of the given auth group.
     *
     * @param authGroupName name of an authentication group
     * @return a set with all user account ids
     */
    public Set<GUID> findAuthGroupMembers( @Nonnull String authGroupName )
    {
        SearchCommand searchCommand = new SearchCommand( "authgroupname", SearchCondition.SearchTermOperator.Equals,
                                                         authGroupName );
        // Returns only the ids. The accounts are not loaded.
        return searchEngine.simpleSearch( searchCommand );
    }
}
