/*
 * Carries a fixed collection of ids as a search expression of type Pre. The collection is stored
 * as given, without a copy, so later changes to it show through getIDs.
 */
package com.inet.search.command;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * An expression that matches a fixed set of ids.
 *
 * @param <ID> the type of the ids
 */
public class PrefilteredSearchExpression<ID> implements SearchExpression
{

    @Nonnull
    private final Collection<ID> ids;

    /**
     * Create the expression.
     *
     * @param ids the ids that match
     */
    public PrefilteredSearchExpression( @Nonnull Collection<ID> ids )
    {
        this.ids = ids;
    }

    /**
     * @return the ids that match
     */
    @Nonnull
    public Collection<ID> getIDs()
    {
        return ids;
    }

    /**
     * @return the ids that match, in descending order
     */
    @Nonnull
    @SuppressWarnings( "unchecked" )
    public Iterator<ID> descendingIterator()
    {
        // Sorts anew on every call in reverse natural order, so the ids must be Comparable; an
        // empty collection yields an empty iterator.
        return ids.stream().sorted( (Comparator<ID>)Collections.reverseOrder() ).iterator();
    }

    @Override
    public Type getType()
    {
        return Type.Pre;
    }

    @Override
    public boolean isEmpty()
    {
        return false;
    }
}
