/*
 * Stores non-null ids in an array using open addressing with linear probing. slotFor starts at a
 * hashed slot and walks forward until it meets the id or an empty slot, so insert, delete and
 * contains all depend on it. Before a new id would push the filling level to 75%, insert grows the
 * array and reinserts every id. Delete empties a slot, then rehashFrom pulls later ids of the same
 * run back so lookups can still reach them.
 */
package com.inet.search.index;

import com.inet.cache.MemorySize;
import com.inet.search.index.dataseries.DataSeries;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

/**
 * A set of ids with open addressing and linear probing.
 */
class ProbingSet<ID> extends AbstractCollection<ID> implements IdCollection<ID> {

    private final static int HEADER_SIZE = MemorySize.alignObjectSize( 8 + 8 + 4 );

    private ID[] set;

    private int count = 0;

    ProbingSet() {
        this( 2 );
    }

    /**
     * With the default initial count of 2, the array gets ceil(2 / 0.75) = 3 slots; the third
     * insert then triggers a grow to 4 slots.
     */
    ProbingSet( int initial ) {
        // capacity so that the initial count fits a filling level of 75%
        set = (ID[])new Object[ (int)Math.ceil( initial / 0.75f ) ];
    }

    @Override
    public boolean add( ID id ) {
        return insert( id ) != ChangeResult.NoChanges;

    }

    @Override
    public @Nonnull ChangeResult insert( ID id ) {
        int pos = slotFor( id );
        final Object value = set[pos];
        if( value != null ) {
            return ChangeResult.NoChanges;
        }

        // The check runs before storing, which keeps at least one slot empty, so the probe loop in
        // slotFor always ends.
        if( count + 1 >= 0.75f * set.length ) {
            // the filling level reached 75%, increase the size
            grow();

            // The earlier slot refers to the old array, so it must be recomputed after growing.
            pos = slotFor( id );
        }
        set[pos] = id;
        count++;
        return ChangeResult.Changed;
    }

    @Override
    public @Nonnull ChangeResult delete( Object id ) {
        int pos = slotFor( id );
        Object value = set[pos];
        if( value == null ) {
            return ChangeResult.NoChanges;
        }
        set[pos] = null;
        // Without this step, ids placed past the emptied slot by probing would become unreachable
        // for contains and delete.
        rehashFrom( pos );
        count--;
        return ChangeResult.Changed;
    }

    @Override
    public boolean contains( Object id ) {
        int pos = slotFor( id );
        return set[pos] != null;
    }

    @Override
    public int size() {
        return count;
    }

    /**
     * heap requirements of the instance.
     *
     * @param elementSize the size that is counted for each element
     */
    @Override
    public int memorySizeFor( int elementSize ) {
        // header + array size + array elements 
        return HEADER_SIZE + MemorySize.arraySize( set.length, 4 ) + count * elementSize;
    }

    private void rehashFrom( int start ) {
        for( int r = nextSlot( start ); set[r] != null; r = nextSlot( r ) ) {
            int p = slotFor( set[r] );
            if( p != r ) {
                set[p] = set[r];
                set[r] = null;
            }
        }
    }

    private void grow() {
        ID[] old = set;
        // Math.max guarantees growth when 1.5 times the length truncates to the same length, for
        // example 1 slot giving 1.5, truncated to 1, which becomes 2.
        set = (ID[])new Object[Math.max( (int)( set.length * 1.5f ), set.length + 1 )];
        count = 0;
        for( int i = 0; i < old.length; i++ ) {
            if( old[i] != null ) {
                insert( old[i] );
            }
        }
    }

    private int slotFor( Object id ) {
        int slot = Math.abs( id.hashCode() * 31 ) % set.length;
        while( set[slot] != null && !set[slot].equals( id ) ) {
            slot = nextSlot( slot );
        }
        return slot;
    }

    private int nextSlot( int slot ) {
        return ( slot + 1 ) % set.length;
    }

    @Override
    public @Nonnull Iterator<ID> iterator() {
        return new Iterator<>() {
            // The array and count are captured at creation. The counter stops hasNext once every
            // counted id has been returned, without scanning trailing empty slots.
            private ID[] set = ProbingSet.this.set;

            private int count = ProbingSet.this.count;

            private int next = 0;

            @Override
            public boolean hasNext() {
                while( next < set.length && count > 0 ) {
                    ID value = set[next];
                    if( value != null ) {
                        return true;
                    }
                    next++;
                }
                return false;
            }

            @Override
            public ID next() {
                if( !hasNext() ) {
                    throw new NoSuchElementException();
                }
                count--;
                return set[next++];
            }
        };
    }

    ID getFirst() {
        for( ID id : set ) {
            if( id != null ) {
                return id;
            }
        }
        return null;
    }

    @Override
    public @Nonnull DataSeries<ID> asSeries() {
        throw new UnsupportedOperationException();
    }
}
