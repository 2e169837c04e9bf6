/*
 * Builds lazy `DataSeries` pipelines of document IDs instead of filling sets.
 * `ensureWorkContainer` creates the overall intersection `dataSeries` and a per-command
 * `seriesBuffer` union. It must run before `addEach` with a collection, `addPrefiltered` or
 * `unionWith`, because those write to the buffer. Single IDs collect in the sorted `sortedIds`.
 * `commitWork` adds them as one more source and hands the buffer to `dataSeries`. `snapshot` then
 * pulls at most the result limit of IDs into `idSet`, which `getResult` returns.
 */
package com.inet.search.index;

import com.inet.error.ErrorCode;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.dataseries.DataSeries;
import com.inet.search.index.dataseries.DifferenceSeries;
import com.inet.search.index.dataseries.IntersectionSeries;
import com.inet.search.index.dataseries.IteratorSeries;
import com.inet.search.index.dataseries.UnionSeries;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.TreeSet;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * Search result holder that uses a {@link DataSeries} pipeline for all set operations on the IDs.
 * 
 * @param <ID> the type of an document ID
 */
public class IdSearchResultHolder<ID extends Comparable<ID>> extends SearchResultHolder
{
    /** hold the result after snapshot */
    private HashSet<ID> idSet;

    /**
     * Each committed command becomes one source of this intersection.
     */
    private IntersectionSeries<ID> dataSeries;

    /**
     * Here the pipeline for the current command will be build.
     */
    private UnionSeries<ID> seriesBuffer;

    /**
     * Here will be all single IDs append from {@link #add(Object, boolean, String, String, SearchCondition)}.
     */
    private TreeSet<ID> sortedIds;

    /**
     * Duplicates collapse in the TreeSet, and it always returns true, so no limit stops single-ID
     * feeding.
     */
    public boolean addId( ID id, boolean matchFull, String match, String tag, SearchCondition condition )
    {
        if( sortedIds == null )
        {
            sortedIds = new TreeSet<ID>();
        }
        sortedIds.add( id );
        return true;
    }

    @Override
    @SuppressWarnings( "unchecked" )
    boolean addEach( @Nonnull Object ids, boolean matchFull, String match, String tag, SearchCondition condition )
    {
        if( ids instanceof IdCollection )
        {
            seriesBuffer.addSource( ( (IdCollection<ID>)ids ).asSeries() );
            return true;
        }
        return addId( (ID)ids, matchFull, match, tag, condition );
    }

    @Override
    void addPrefiltered( @Nonnull PrefilteredSearchExpression prefiltered )
    {
        // Like `sortedIds` at commit time, prefiltered IDs are fed in descending order.
        seriesBuffer.addSource( new IteratorSeries<ID>( prefiltered.descendingIterator() ) );
    }

    @Override
    @Nonnull
    SearchResultHolder<ID> copy()
    {
        try
        {
            // Drops the pipeline fields and marks the copy fresh, so it starts a new pipeline
            // instead of sharing series with this holder.
            IdSearchResultHolder<ID> inst = (IdSearchResultHolder<ID>)clone();
            inst.dataSeries = null;
            inst.seriesBuffer = null;
            inst.sortedIds = null;
            inst.fresh = true;
            return inst;
        }
        catch( CloneNotSupportedException e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    @SuppressWarnings( "unchecked" )
    @Override
    void unionWith( SearchResultHolder other )
    {
        // Only the other holder's committed pipeline is used; one with no `dataSeries` contributes
        // nothing.
        DataSeries<ID> cast = ( (IdSearchResultHolder<ID>)other ).dataSeries;
        if( cast != null )
        {
            seriesBuffer.addSource( cast );
        }
    }

    @Override
    @SuppressWarnings( "unchecked" )
    void intersectWith( SearchResultHolder other )
    {
        // Combines this pipeline and the other's through a `DifferenceSeries` wrapped in a new
        // intersection. Clearing `seriesBuffer` means a `commitWork` without a new
        // `ensureWorkContainer` adds nothing.
        IntersectionSeries<ID> result = new IntersectionSeries<ID>();
        result.addSource( new DifferenceSeries<ID>( dataSeries, ( (IdSearchResultHolder<ID>)other ).dataSeries ) );
        dataSeries = result;
        seriesBuffer = null;
    }

    @Override
    void setOrdered( boolean isNumberSort )
    {
        // nothing to do
    }

    @Override
    void ensureWorkContainer()
    {
        // Creates only what is missing, so `dataSeries` persists across commands while the buffer
        // is per command.
        if( dataSeries == null )
        {
            dataSeries = new IntersectionSeries<>();
        }
        if( seriesBuffer == null )
        {
            seriesBuffer = new UnionSeries<ID>();
        }
    }

    @Override
    void commitWork()
    {
        // Example: a buffer holding one `IdCollection` series and no single IDs has size 1, so
        // that series is added directly without the union wrapper. `fresh` turns false only when a
        // buffer existed.
        if( seriesBuffer != null )
        {
            if( sortedIds != null )
            {
                seriesBuffer.addSource( new IteratorSeries<ID>( sortedIds.descendingIterator() ) );
            }
            @SuppressWarnings( "unchecked" )
            DataSeries<ID> scndSeries =
                seriesBuffer.size() == 1 ? (DataSeries<ID>)seriesBuffer.getSingleSource() : seriesBuffer;
            dataSeries.addSource( scndSeries );
            fresh = false;
        }

        // Both are cleared even without a buffer, so the next command starts empty.
        seriesBuffer = null;
        sortedIds = null;
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public void filter( Predicate filter )
    {
        if( dataSeries != null )
        {
            dataSeries.filter( filter );
        }
    }

    @Override
    boolean isEmpty()
    {
        // Always false, because emptiness is not known without pulling from the series.
        return false;
    }

    @Override
    void snapshot() throws IllegalStateException
    {
        // Snapshot has to be memory safe - we cannot iterate a big list or tree set without limit
        HashSet<ID> tmp = idSet = new LinkedHashSet<>();

        int limit = getResultLimit();
        int nrOfValues = 0;
        ID id;

        DataSeries<ID> dataS = dataSeries;
        if( dataS == null )
        {
            return;
        }
        // With a limit of 50, it stops after 50 IDs or when `next()` returns null; a limit of 0 or
        // less yields an empty set. `LinkedHashSet` keeps the order in which the series delivers
        // the IDs.
        while( nrOfValues < limit && ( id = dataS.next() ) != null )
        {
            tmp.add( id );
            nrOfValues++;
        }
    }

    HashSet<ID> getIds()
    {
        return idSet;
    }

    @Override
    Object getResult()
    {
        return getIds();
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public boolean add( final Object id, boolean matchFull, String match, String tag, SearchCondition condition )
    {
        return addId( (ID)id, matchFull, match, tag, condition );
    }

}
