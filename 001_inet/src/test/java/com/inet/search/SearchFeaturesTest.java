/*
 * Builds on the people index of SearchIndexTest to check four features. It checks field
 * suggestions for a prefix, the two highlighted result lines of an entry, a live listener that
 * fires when the cache changes, and a join that finds documents through the names of their owners.
 * Each test builds its own engine, while all of them share the temporary preference and data
 * folders set once before any engine is created.
 */
package com.inet.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.search.SearchIndexTest.MapCache;
import com.inet.search.SuggestedValue.SuggestedValueType;
import com.inet.search.command.JoinTokenMatcher;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.SearchResultEntryAdjuster;
import com.inet.search.index.SearchResultListener;
import com.inet.search.resultlinefactory.DefaultResultLineFactory;
import com.inet.search.tokenizers.GuidTokenizer;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Suggestions, highlighted result lines, a live query and a join.
 */
public class SearchFeaturesTest
{

    @TempDir
    static Path tmp;

    @BeforeAll
    static void tempFolders()
    {
        // The properties must be set before the first engine reads configuration or data paths.
        SearchIndexTest.tempFolders( tmp );
    }

    @Test
    public void suggestionsForAPrefix() throws Exception
    {
        IndexSearchEngine<Integer> engine = SearchIndexTest.engine( new IndexSearchEngine<>( null, null, false, Integer.class ), SearchIndexTest.people() );
        // "ci" is a prefix of the CITY tag's display name, so a FIELD suggestion named "City" is
        // expected; at most 10 values are asked for.
        List<SuggestedValue> values = engine.getSuggestedValues( "ci", 10, null );
        assertTrue( values.stream().anyMatch( v -> v.getType() == SuggestedValueType.FIELD && v.getDisplayName().equals( "City" ) ), values.toString() );
    }

    @Test
    public void highlightedResultLines() throws Exception
    {
        MapCache cache = SearchIndexTest.people();
        IndexSearchEngine<Integer> engine = SearchIndexTest.engine( new IndexSearchEngine<>( null, null, false, Integer.class ), cache );
        SearchCommand command = new TextSearchCommandBuilder( engine, "smith" ).build();
        // Only John Smith, id 1, contains "smith", so entry 0 is that person.
        SearchResultEntry<Integer> entry = engine.search( command ).getEntries().get( 0 );
        // The lambda builds the first line from the name value and reports "name" as already
        // included, so the second line shows another field, City.
        SearchResultEntryAdjuster<Integer> adjuster = new SearchResultEntryAdjuster<>( new DefaultResultLineFactory(),
                                                                                        ( provider, values ) -> new DisplayNameWithListOfIncludedFields( (String)values.get( "name" ), List.of( "name" ) ),
                                                                                        engine, command.getSearchExpression() );
        // The entry is adjusted with the raw cache map of id 1, which holds the values the lines
        // are built from.
        adjuster.processEntry( entry, cache.getCacheEntry( 1 ) );
        assertEquals( "John <mark>S</mark>mith", entry.getFirstResultLine() );
        assertEquals( "<b>City</b>: Berlin", entry.getSecondResultLine() );
    }

    @Test
    public void liveQueryFiresOnChange() throws Exception
    {
        MapCache cache = SearchIndexTest.people();
        IndexSearchEngine<Integer> engine = SearchIndexTest.engine( new IndexSearchEngine<>( null, null, false, Integer.class ), cache );
        Semaphore changes = new Semaphore( 0 );
        engine.addSearchResultListener( new SearchResultListener<Integer>( new TextSearchCommandBuilder( engine, "city:berlin" ).build(), false )
        {
            @Override
            protected void onPossibleChange()
            {
                // The callback can come from another thread, so a semaphore hands the signal to
                // the test thread, which waits at most 5 seconds.
                changes.release();
            }
        } );
        // Id 3 is new, so MapCache.put sends entryAdded to the cache listeners, and that change is
        // what should reach the live query.
        cache.put( 3, "name", "Max Muster", "city", "Berlin" );
        assertTrue( changes.tryAcquire( 5, TimeUnit.SECONDS ) );
        assertEquals( Set.of( 1, 3 ), SearchIndexTest.text( engine, "city:berlin" ) );
    }

    @Test
    public void joinOfTwoIndexes() throws Exception
    {
        IndexSearchEngine<Integer> people = SearchIndexTest.engine( new IndexSearchEngine<>( null, null, false, Integer.class ), SearchIndexTest.people() );
        // Owner values are indexed as IDs with the GUID tokenizer, so each value is matched as a
        // whole.
        SearchTag owner = new SearchTag( "owner", SearchDataType.ID, false, GuidTokenizer.INSTANCE, 50 );
        IndexSearchEngine<Integer> documents = new IndexSearchEngine<>( null, null, false, Integer.class );
        documents.addTag( owner );
        MapCache docs = new MapCache();
        // The owner values are person ids as text: document 10 belongs to John Smith and document
        // 11 to Jane Doe.
        docs.put( 10, "owner", "1" );
        docs.put( 11, "owner", "2" );
        documents.setData( docs );

        // Links the owner tag of the documents to the NAME tag of the people index.
        JoinTokenMatcher<Integer> join = new JoinTokenMatcher<>( documents, owner, people, SearchIndexTest.NAME, true, 50 );
        // "s" with StartsWith matches the token "smith" of person 1 but no token of "jane doe", so
        // only document 10, owned by "1", is found.
        SearchCommand command = new SearchCommand( join.createSearchExpression( "s", SearchTermOperator.StartsWith, false, false ) );
        assertEquals( Set.of( 10 ), documents.simpleSearch( command ) );
    }
}
