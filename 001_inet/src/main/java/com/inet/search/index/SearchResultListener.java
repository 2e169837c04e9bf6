package com.inet.search.index;

import com.inet.search.command.SearchCommand;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

/**
 * A listener of changes in the search results of a specific search condition
 *
 * @param <ID> the type of the document ids
 */
public abstract class SearchResultListener<ID> {

    /**
     * Test and reset of this flag happen in one atomic step, so a mark set from another thread is
     * never lost between them.
     */
    private final SearchCommand command;

    @SuppressWarnings("JdkObsolete")
    private final AtomicBoolean possibleChange;

    private IndexSearchEngine<ID> searchEngine;

    /**
     * @param command the search command to search counter for. The command does not require to match.
     */
    public SearchResultListener( SearchCommand command ) {
        this( command, true );
    }

    /**
     * @param command the search command to search counter for. The command does not require to match.
     * @param initialCall If true then a change is marked at the beginning
     */
    public SearchResultListener( SearchCommand command, boolean initialCall ) {
        this.command = command;
        this.possibleChange = new AtomicBoolean( initialCall );
    }

    /**
     * Creates a listener with an empty search command. A change is marked at the beginning.
     */
    public SearchResultListener() {
        this( new SearchCommand() );
    }

    /**
     * Passing null unregisters. A non-null engine is accepted only while none is set; to move to
     * another engine, the listener must be cleared first.
     */
    void setSearchEngine( @Nullable IndexSearchEngine<ID> indexSearchEngine ) {
        if( this.searchEngine != null && indexSearchEngine != null ) {
            throw new IllegalStateException( "SearchResultListener already registered" );
        }
        this.searchEngine = indexSearchEngine;
    }

    /**
     * @return the internal search engine. This can be used to query the current matches.
     **/
    protected IndexSearchEngine<ID> getSearchEngine() {
        return searchEngine;
    }

    /**
     * @return the command of this listener
     **/
    protected SearchCommand getCommand() {
        return command;
    }

    /**
     * Mark that there are changes in the search result. This call does not invoke the callback.
     */
    public void markPossibleChanged() {
        possibleChange.set( true );
    }

    /**
     * Call the callback {@link #onPossibleChange()} if a change was marked.
     */
    public void check() {
        // getAndSet reads and clears the mark together, so concurrent callers fire the callback
        // once per mark. A mark set during the callback is seen by the next check.
        if( possibleChange.getAndSet( false ) ) {
            onPossibleChange();
        }
    }

    /**
     * Is called if the search result might have changed.
     */
    protected void onPossibleChange() {
        // optional override
    }

    /**
     * Is called before a reindex.
     */
    protected void onBeforeReindex() {
        // optional override
    }

    /**
     * Is called after a reindex. Marks a possible change via {@link #markPossibleChanged()} and checks it.
     */
    protected void onAfterReindex() {
        // optional override
        markPossibleChanged();
        // An override that skips super loses this mark and check, so the reindexed result is not
        // reported.
        check();
    }
}
