/*
 * Builds IndexSearchEngine instances over a small in-memory data cache and checks several kinds of
 * search: text queries with tag prefixes and comparison operators, API queries built from equals
 * and or, a file-backed index that is reused across engines, and a reindex after the data changes.
 * Every test gets its engine from engine(), which registers the tags and the primary tag before
 * handing over the cache with setData. The file-backed test stores its index under the temporary
 * folder. appData() registers that folder through system properties before any test runs.
 */
package com.inet.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.search.command.ApiSearchCommandBuilder;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.FileSearchIndexPersistence;
import com.inet.search.index.IndexSearchEngine;

import java.io.File;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An index over a data cache, text and API search, a file index that survives a restart, and a reindex.
 */
public class SearchIndexTest
{

    @TempDir
    static Path appData;

    /**
     * A data cache of maps, as a caller of the search engine has it.
     */
    static class MapCache extends AbstractSearchDataCache<Integer>
    {
        /**
         * Keeps insertion order, so iteration gives the ids in the order they were first put.
         */
        final Map<Integer, Map<String, Object>> data = new LinkedHashMap<>();

        @Override
        public Iterator<Integer> iterator()
        {
            // Iterates over a copy of the keys, so an entry put while the engine walks the ids
            // does not disturb the walk.
            return new ArrayList<>( data.keySet() ).iterator();
        }

        @Override
        public Map<String, Object> getCacheEntry( Integer id )
        {
            return data.get( id );
        }

        /** Put an entry and tell the listeners. */
        void put( Integer id, Object... keyValues )
        {
            // Each put builds a fresh map, so a changed entry never shares its map with the old
            // one handed to entryChanged.
            Map<String, Object> entry = new HashMap<>();
            // keyValues alternates key and value, and an odd length throws at keyValues[i + 1].
            // For example, put(1, "name", "John Smith", "city", "Berlin", "zip", 10115) gives
            // three entries.
            for( int i = 0; i < keyValues.length; i += 2 )
            {
                entry.put( (String)keyValues[i], keyValues[i + 1] );
            }
            // Map.put returns the previous entry or null, and that result decides below whether
            // listeners hear entryAdded or entryChanged.
            Map<String, Object> old = data.put( id, entry );
            for( SearchDataCacheChangeListener<Integer> listener : getListeners() )
            {
                if( old == null )
                {
                    listener.entryAdded( id, entry );
                }
                else
                {
                    listener.entryChanged( id, old, entry );
                }
            }
        }
    }

    static final SearchTag NAME = new SearchTag( "name", 100, () -> "Name" );

    static final SearchTag CITY = new SearchTag( "city", 90, () -> "City" );

    /**
     * ZIP is the only one of the three tags given SearchDataType.Integer, and the range queries on
     * "zip" below rely on that.
     */
    static final SearchTag ZIP  = new SearchTag( "zip", SearchDataType.Integer, false, 80, () -> "Zip" );

    @BeforeAll
    static void appData()
    {
        tempFolders( appData );
    }

    /**
     * Keep the configuration and the data of the tests in a temporary folder.
     *
     * @param tmp the folder
     */
    static void tempFolders( Path tmp )
    {
        // These must be set before the preferences API and the app data folder are first used,
        // which is why appData() calls this from @BeforeAll.
        System.setProperty( "java.util.prefs.userRoot", tmp.resolve( "user" ).toString() );
        System.setProperty( "java.util.prefs.systemRoot", tmp.resolve( "system" ).toString() );
        System.setProperty( "AppDataPath", tmp.toString() );
    }

    static MapCache people()
    {
        MapCache cache = new MapCache();
        cache.put( 1, "name", "John Smith", "city", "Berlin", "zip", 10115 );
        cache.put( 2, "name", "Jane Doe", "city", "Bonn", "zip", 53111 );
        return cache;
    }

    static IndexSearchEngine<Integer> engine( IndexSearchEngine<Integer> engine, MapCache cache ) throws Exception
    {
        // The tags are added and the primary tag is set before setData, so the data is indexed
        // with all three tags known.
        engine.addTag( NAME );
        engine.addTag( CITY );
        engine.addTag( ZIP );
        engine.setPrimaryTag( NAME );
        engine.setData( cache );
        return engine;
    }

    static Set<Integer> text( IndexSearchEngine<Integer> engine, String phrase )
    {
        return engine.simpleSearch( new TextSearchCommandBuilder( engine, phrase ).build() );
    }

    @Test
    public void textAndApiSearch() throws Exception
    {
        // No persistence object is passed, so this engine is not tied to a folder on disk.
        IndexSearchEngine<Integer> engine = engine( new IndexSearchEngine<>( null, null, false, Integer.class ), people() );

        assertEquals( Set.of( 1 ), text( engine, "smith" ) );
        // Both "Berlin" and "Bonn" start with "b", and the query is expected to return both ids.
        assertEquals( Set.of( 1, 2 ), text( engine, "city:b" ) );
        assertEquals( Set.of( 2 ), text( engine, "name:\"jane doe\"" ) );
        // Only 53111 is above 20000, so only id 2 matches, while 10115 is left out.
        assertEquals( Set.of( 2 ), text( engine, "zip:>20000" ) );

        // The or() joins the two equals conditions, so an id matching either zip is returned.
        SearchCommand api = new ApiSearchCommandBuilder().equals( "zip", 53111 ).or().equals( "zip", 10115 ).build();
        assertEquals( Set.of( 1, 2 ), engine.simpleSearch( api ) );
        assertEquals( Set.of( 2 ), engine.simpleSearch( new ApiSearchCommandBuilder().equals( "zip", 53111 ).build() ) );
        // an Equals search splits a text like the indexed texts, and an id must have all its tokens
        assertEquals( Set.of( 1 ), engine.simpleSearch( new ApiSearchCommandBuilder().equals( "city", "Berlin" ).build() ) );
        assertEquals( Set.of( 2 ), engine.simpleSearch( new ApiSearchCommandBuilder().equals( "name", "Jane Doe" ).build() ) );

        SearchResult<Integer> result = engine.search( new TextSearchCommandBuilder( engine, "smith" ).build() );
        assertEquals( 1, result.getEntries().size() );
        assertEquals( Integer.valueOf( 1 ), result.getEntries().get( 0 ).getId() );
    }

    @Test
    public void fileIndexSurvivesRestartAndReindex() throws Exception
    {
        File dir = new File( appData.toFile(), "people" );
        MapCache cache = people();
        // The index is stored in dir under the name "v1", and the restarted engine below opens the
        // same folder with the same name.
        IndexSearchEngine<Integer> engine = engine( new IndexSearchEngine<>( new FileSearchIndexPersistence<>( dir ), "v1", Integer.class ), cache );
        assertEquals( Set.of( 2 ), text( engine, "zip:53111" ) );
        assertTrue( new File( dir, "index.data" ).exists() );

        // a restart loads the stored index and does not read the data again
        MapCache empty = new MapCache();
        IndexSearchEngine<Integer> restarted = engine( new IndexSearchEngine<>( new FileSearchIndexPersistence<>( dir ), "v1", Integer.class ), empty );
        assertEquals( Set.of( 2 ), text( restarted, "zip:53111" ) );

        // a reindex builds the index again from the current data
        empty.data.putAll( cache.data );
        // putAll copied references, so this changes the same entry map that cache holds as well.
        empty.data.get( 2 ).put( "zip", 60311 );
        restarted.reIndex();
        // After the rebuild, the old zip value of id 2 is no longer found anywhere.
        assertEquals( Set.of(), text( restarted, "zip:53111" ) );
        assertEquals( Set.of( 2 ), text( restarted, "zip:60311" ) );
    }

    @Test
    public void orWithoutSecondCondition() throws Exception
    {
        IndexSearchEngine<Integer> engine = engine( new IndexSearchEngine<>( null, null, false, Integer.class ), people() );
        // An or() with nothing after it leaves only the first condition, which matches id 2.
        assertEquals( Set.of( 2 ), engine.simpleSearch( new ApiSearchCommandBuilder().equals( "zip", 53111 ).or().build() ) );
    }

    @Test
    public void operatorAfterABlank() throws Exception
    {
        IndexSearchEngine<Integer> engine = engine( new IndexSearchEngine<>( null, null, false, Integer.class ), people() );
        // The blank between the colon and the operator is accepted, and both bounds are inclusive:
        // >=53111 gives id 2 and <=10115 gives id 1.
        assertEquals( Set.of( 2 ), text( engine, "zip: >=53111" ) );
        assertEquals( Set.of( 1 ), text( engine, "zip: <=10115" ) );
    }

    @Test
    public void lessThanASplitValue() throws Exception
    {
        MapCache cache = new MapCache();
        for( int i = 1; i <= 600; i++ )
        {
            // The zips run from 1 to 600, one per id, so "zip:<n" must find exactly n - 1 ids.
            cache.put( i, "name", "person " + i, "zip", i );
        }
        IndexSearchEngine<Integer> engine = engine( new IndexSearchEngine<>( null, null, false, Integer.class ), cache );
        // 600 values split the zip index, so some values also separate its nodes
        for( int zip : new int[] { 200, 256, 300 } )
        {
            // For zip 200 the query finds ids 1 to 199, which is 199 ids. The query text is passed
            // as the assertion message to show which bound failed.
            assertEquals( zip - 1, text( engine, "zip:<" + zip ).size(), "zip:<" + zip );
        }
    }

    @Test
    public void afterADay() throws Exception
    {
        MapCache cache = new MapCache();
        cache.put( 1, "name", "John Smith", "due", Timestamp.valueOf( "2024-01-02 12:00:00" ) );
        cache.put( 2, "name", "Jane Doe", "due", Timestamp.valueOf( "2024-01-03 12:00:00" ) );
        IndexSearchEngine<Integer> engine = new IndexSearchEngine<>( null, null, false, Integer.class );
        engine.addTag( NAME );
        engine.addTag( new SearchTag( "due", SearchDataType.Date, false, 70, () -> "Due" ) );
        engine.setPrimaryTag( NAME );
        engine.setData( cache );
        // An entry due at noon on the given day does not count as after that day, so ">" compares
        // whole days while ">=" takes in both entries.
        assertEquals( Set.of( 2 ), engine.simpleSearch( new TextSearchCommandBuilder( engine, "due:>2024-01-02" ).buildWithGenericLocale() ) );
        assertEquals( Set.of( 1, 2 ), engine.simpleSearch( new TextSearchCommandBuilder( engine, "due:>=2024-01-02" ).buildWithGenericLocale() ) );
    }
}
