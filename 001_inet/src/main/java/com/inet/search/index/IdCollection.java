package com.inet.search.index;

import com.inet.search.index.dataseries.DataSeries;

import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Set of IDs stored under one key of an IdSource, used once a key has more than one ID.
 */
interface IdCollection<ID> extends Iterable<ID>
{

    /**
     * NoChanges tells the caller to keep its cached memory size.
     */
    @Nonnull
    ChangeResult insert( @Nonnull ID newValue );

    @Nonnull
    ChangeResult delete( @Nonnull ID removeValue );

    /**
     * Takes any object, not just ID.
     */
    boolean contains( @Nonnull Object checkValue );

    /**
     * @return collection size
     */
    int size();

    /**
     * RAM size in bytes
     * @param sizePerValue single ID size
     * @return byte size
     */
    int memorySizeFor( int sizePerValue );

    @Nonnull
    Iterator<@Nonnull ID> iterator();

    @Nonnull
    DataSeries<ID> asSeries();
}
