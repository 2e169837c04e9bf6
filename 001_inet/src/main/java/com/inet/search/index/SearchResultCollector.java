package com.inet.search.index;

import com.inet.search.command.SearchCondition;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Collector result for an single search.
 *
 * @param <ID> Type of the object ids in the database
 */
class SearchResultCollector<ID> extends SearchResultHolderBase
{

    /**
     * May be null; it is handed unchanged to every created entry.
     */
    private final IndexSearchEngine<ID> searchEngine;

    private boolean partial;
    
    private boolean frozen;
    
    /**
     * Create a new collector action.
     *
     * @param searchEngine the search engine, may be null
     */
    SearchResultCollector( @Nullable IndexSearchEngine<ID> searchEngine )
    {
        this.searchEngine = searchEngine;
    }

    /**
     * Create a new map for this collector. If the current collector has an assigned map, we assume the same number of ids in this collector.
     *
     * @return a new map for idEntries
     */
    @SuppressWarnings( "unchecked" )
    HashMap<ID, IndexSearchResultEntry<ID>> newEntryMap()
    {
        if( container != null )
        {
            // Presized with the current number of ids, assuming the next pass finds a similar
            // amount.
            int entrySize = ((HashMap<ID, IndexSearchResultEntry<ID>>)container).size();
            if( entrySize > 0 )
            {
                return new HashMap<>( entrySize );
            }
        }
        return new HashMap<>();
    }

    /**
     * Make a union with an other collector.
     *
     * @param single The right side
     */
    @SuppressWarnings( "unchecked" )
    @Override
    public void unionWith( SearchResultHolder single )
    {
        ((HashMap<ID, IndexSearchResultEntry<ID>>)workContainer).putAll( (Map<ID, IndexSearchResultEntry<ID>>)((SearchResultCollector<ID>)single).container );
    }

    /**
     * Remove all ids of the other collector from this collector.
     *
     * @param right the collector whose ids are removed
     */
    @Override
    public void intersectWith( SearchResultHolder right )
    {
        // A set difference. container is replaced by a copy first, so the previous map object
        // stays unchanged. Afterwards, container and workContainer are the same map.
        workContainer = container = new HashMap<>( ((HashMap<ID, IndexSearchResultEntry<ID>>)container) );
        ((HashMap<ID, IndexSearchResultEntry<ID>>)workContainer).keySet().removeAll( (Collection<ID>)((HashMap<ID, IndexSearchResultEntry<ID>>)((SearchResultCollector<ID>)right).container).keySet() );
    }

    /**
     * Add one entry to the collector.
     * <P>
     * An existing entry gets the match added unless the collector is frozen; a new entry is only created if fresh is set.
     * The entry is written to the work container.
     *
     * @param id of the entry
     * @param contains of the search
     * @param condition used search condition
     * @param epectedTag Index tag accepted
     * @param match the pattern that was matched against this index
     * @return true if the collector wants more data, false if not
     */
    @Override
    @SuppressWarnings( "unchecked" )
    public boolean add( Object id, boolean contains, String epectedTag, String match, SearchCondition condition )
    {
        // Lookup order is the current container, then the work container. A new entry is created
        // only while fresh is set, so later passes only keep ids already found.
        IndexSearchResultEntry<ID> entry = ((HashMap<ID, IndexSearchResultEntry<ID>>)container).get( id ); // read from the current container first
        if( entry == null )
        {
            entry = ((HashMap<ID, IndexSearchResultEntry<ID>>)workContainer).get( id );
            if( entry == null )
            {
                if( fresh )
                {
                    entry = new IndexSearchResultEntry<>( (ID)id, contains, epectedTag, match, searchEngine, condition );
                }
            }
            else if( !frozen ) // entry found in the working container
            {
                entry.addMatch( contains, epectedTag, match, condition );
            }
        }
        else if( !frozen ) // entry found in previous container
        {
            entry.addMatch( contains, epectedTag, match, condition );
        }
        // check if the result is now filled with resultLimit entries
        if( entry != null )
        {
            // When ordered and at level 2 or more, a work container that already holds resultLimit
            // entries stores nothing more, even for an id already present. The result is then
            // marked partial.
            if( ordered && level >= 2 && ((HashMap<ID, IndexSearchResultEntry<ID>>)workContainer).size() >= getResultLimit() )
            {
                partial = true;
                return false; // no further result is allowed
            }
            ((HashMap<ID, IndexSearchResultEntry<ID>>)workContainer).put( (ID)id, entry );
        }
        // A result limit of zero or less stops the search, even after the entry was stored.
        return getResultLimit() > 0;
    }

    /**
     * Apply one filter based on entry ids
     *
     * @param filter for this entry
     */
    @Override
    @SuppressWarnings( { "unchecked", "unlikely-arg-type" } )
    public void filter( Predicate filter )
    {
        // The predicate runs on a parallel stream and may be called from several threads at once.
        // Only container is replaced.
        container = (HashMap<ID, IndexSearchResultEntry<ID>>)((HashMap<ID, IndexSearchResultEntry<ID>>)container).entrySet().parallelStream().
            filter( p -> filter.test( (ID)p.getKey() ) ).
            collect( Collectors.toMap( p -> p.getKey(), p -> p.getValue() ) );
    }

    /**
     * Check this search result for data
     *
     * @return true if no data in the map
     */
    @Override
    boolean isEmpty()
    {
        return ((HashMap<ID, IndexSearchResultEntry<ID>>)container).isEmpty();
    }

    /**
     * Clear the idMap, we do not need the old content.
     *
     * @param idEntriesOld old map without any data
     */
    void clearMap( @Nonnull HashMap<ID, IndexSearchResultEntry<ID>> idEntriesOld )
    {
        idEntriesOld.clear();
    }

    /**
     * Increment the matchCount after all searches for this tag was made.
     */
    void incrementMatchCounts()
    {
        for( IndexSearchResultEntry<ID> entry : ((HashMap<ID, IndexSearchResultEntry<ID>>)container).values() )
        {
            entry.incrementMatchCount();
        }
    }

    /**
     * Access to the internal values.
     *
     * @return the entries of the frozen container
     */
    @Nonnull Collection<IndexSearchResultEntry<ID>> frozenValues()
    {
        // A view of the frozen container, not a copy.
        return ((HashMap<ID, IndexSearchResultEntry<ID>>)frozenContainer).values();
    }

    boolean isPartialResult()
    {
        return partial;
    }
    
    /**
     * Stop adding further matches to existing entries.
     */
    void markFrozen()
    {
        // Existing entries stop collecting matches but are still carried into the work container.
        // New entries still depend on fresh.
        frozen = true;
    }

    @Override
    void truncate( @Nonnull Object frozen )
    {
        // Empties the given map in place.
        clearMap( (HashMap<ID, IndexSearchResultEntry<ID>>)frozen );
    }

    @Override
    Object createContainer()
    {
        return newEntryMap();
    }

    @Override
    @Nonnull Object getResult()
    {
        return frozenValues();
    }

}
