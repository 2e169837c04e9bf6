/*
 * Holds search-result document IDs in HashSets and narrows them as matches arrive. While `fresh`,
 * every added ID goes straight into `workContainer`. Otherwise an ID is kept only if `container`
 * already holds it, so each later pass leaves the IDs found by both passes. `add` and `addEach`
 * return whether feeding may go on: when `ordered` and `level >= 2` they stop once `workContainer`
 * reaches the result limit, and otherwise they go on only while that limit is positive.
 * `getResult` exposes `frozenContainer`.
 */
package com.inet.search.index;

import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCondition;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

class HashSetSearchResultHolder<ID> extends SearchResultHolderBase
{

    @SuppressWarnings( "unchecked" )
    HashSet<ID> createEmptySet()
    {
        // Presizes the new set to the current container's size, so a 500-ID container gives `new
        // HashSet<>(500)`; a null or empty container gives a default-sized set.
        if( container != null )
        {
            int size = ( (HashSet<ID>)container ).size();
            if( size > 0 )
            {
                return new HashSet<>( size );
            }
        }
        return new HashSet<>();
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public boolean add( final Object idObj, boolean matchFull, String match, String tag, SearchCondition condition )
    {
        final ID id = (ID)idObj;
        // When not fresh, an ID absent from `container` is dropped, which keeps `workContainer`
        // within the previous result.
        if( fresh || ( (HashSet<ID>)container ).contains( id ) )
        {
            // only in a new empty container (work) we need this test
            // (container).contains is better than (work).contains
            ( (HashSet<ID>)workContainer ).add( id );
        }
        // With a limit of 100, the hundredth collected ID makes this return false, so the caller
        // stops adding.
        if( ordered && (level >= 2) )
        {
            return ( (HashSet<ID>)workContainer ).size() < getResultLimit();
        }
        return getResultLimit() > 0;
    }

    @SuppressWarnings( "unchecked" )
    @Override
    boolean addEach( @Nonnull final Object idsObj, boolean matchFull, String match, String tag,
                     SearchCondition condition )
    {
        if( idsObj instanceof IdCollection )
        {
            IdCollection<ID> ids = ( (IdCollection<ID>)idsObj );
            if( fresh )
            {
                // An empty work set is replaced by one presized to the incoming collection; a
                // non-empty one keeps its entries and grows.
                if( ( (HashSet<ID>)workContainer ).isEmpty() )
                {
                    workContainer = new HashSet<ID>( ids.size() );
                }
                Iterator<ID> it = ids.iterator();
                while( it.hasNext() )
                {
                    ( (HashSet<ID>)workContainer ).add( it.next() );
                }
            }
            else
            {
                // Iterates whichever side is much smaller and probes the other; for example, a
                // container of 10 against 100 IDs gives 60 < 100, so the 10 container IDs are
                // probed. Both branches yield the same intersection.
                if( ( (HashSet<ID>)container ).size() * 6 < ids.size() )
                {
                    // switch to find the filter, because the container is realy smaller than ids
                    for( ID id : (HashSet<ID>)container )
                    {
                        if( ids.contains( id ) )
                        {
                            ( (HashSet<ID>)workContainer ).add( id );
                        }
                    }
                }
                else
                {
                    Iterator<ID> it = ids.iterator();
                    while( it.hasNext() )
                    {
                        ID id = it.next();
                        if( ( (HashSet<ID>)container ).contains( id ) )
                        {
                            ( (HashSet<ID>)workContainer ).add( id );
                        }
                    }
                }
            }
            if( ordered && (level >= 2) )
            {
                return ( (HashSet<ID>)workContainer ).size() < getResultLimit();
            }
            return getResultLimit() > 0;
        }
        // Any object that is not an `IdCollection` is treated as a single ID.
        return add( idsObj, matchFull, match, tag, condition );
    }

    @Override
    @SuppressWarnings( "unchecked" )
    void addPrefiltered( @Nonnull PrefilteredSearchExpression prefiltered )
    {
        Collection<ID> list = prefiltered.getIDs();
        // Prefiltered IDs follow the same rule as `add`: all are taken while fresh, otherwise only
        // those already in `container`.
        if( fresh )
        {
            if( ( (HashSet<ID>)workContainer ).isEmpty() )
            {
                workContainer = new HashSet<>( list );
            }
            else
            {
                ( (HashSet<ID>)workContainer ).addAll( list );
            }
        }
        else
        {
            for( ID id : list )
            {
                if( ( (HashSet<ID>)container ).contains( id ) )
                {
                    ( (HashSet<ID>)workContainer ).add( id );
                }
            }
        }
    }

    /**
     * Merges the other holder's whole `container` into this work set; `other` must be a
     * `HashSetSearchResultHolder` or the cast throws.
     */
    @SuppressWarnings( "unchecked" )
    @Override
    void unionWith( SearchResultHolder other )
    {
        ( (HashSet<ID>)workContainer ).addAll( (Collection<ID>)( (HashSetSearchResultHolder<ID>)other ).container );
    }

    @SuppressWarnings( "unchecked" )
    @Override
    void intersectWith( SearchResultHolder other )
    {
        // Copies before removing so the previous set object keeps its contents for any other
        // reference to it. The step then removes every ID of the other holder, and `workContainer`
        // ends up as the same set as `container`.
        container = new HashSet<ID>( (HashSet<ID>)container );
        ( (HashSet<ID>)container ).removeAll( (Collection<ID>)( (HashSetSearchResultHolder<ID>)other ).container );
        workContainer = container;
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public void filter( Predicate filter )
    {
        // Builds a new set from the elements that pass the predicate; `workContainer` keeps
        // whatever set it referenced before.
        container =
            (HashSet<ID>)( (HashSet<ID>)container ).parallelStream().filter( filter ).collect( Collectors.toSet() );
    }

    @SuppressWarnings( "unchecked" )
    @Override
    boolean isEmpty()
    {
        // Tests `container`, not the work set, so IDs added since the last swap are not counted.
        return ( (HashSet<ID>)container ).isEmpty();
    }

    void clearSet( final HashSet<ID> container )
    {
        container.clear();
    }

    @SuppressWarnings( "unchecked" )
    HashSet<ID> getIds()
    {
        return (HashSet<ID>)frozenContainer;
    }

    @SuppressWarnings( "unchecked" )
    @Override
    void truncate( Object container )
    {
        // Empties the passed set in place rather than replacing it.
        clearSet( (HashSet<ID>)container );
    }

    @Override
    Object createContainer()
    {
        return createEmptySet();
    }

    @Override
    Object getResult()
    {
        return getIds();
    }

}
