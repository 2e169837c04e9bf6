package com.inet.search.index;

import com.inet.lib.json.Bon;
import com.inet.search.command.SearchCondition;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A node that has children
 *
 */
class BranchNode<ID> extends IndexNode<ID> {

    /**
     * Always one entry longer than values. Child i holds keys above values[i-1] up to and
     * including values[i].
     */
    private Integer[] childIds;

    /**
     * getStore expects the store to still be reachable through this reference.
     */
    private final WeakReference<NodeStore<ID>> storeRef;

    /**
     * @param storeRef the store of the nodes
     * @param leftChild the left child
     * @param value the separating value
     * @param rightChild the right child
     */
    BranchNode( WeakReference<NodeStore<ID>> storeRef, @Nonnull Integer leftChild, @Nonnull Object value, @Nonnull Integer rightChild ) {
        this( storeRef, new Object[]{ value }, new Integer[]{ leftChild, rightChild } );
    }

    BranchNode( WeakReference<NodeStore<ID>> storeRef, Object @Nonnull [] values, Integer @Nonnull [] childIds ) {
        super( values );
        this.childIds = childIds;
        this.storeRef = storeRef;
    }

    BranchNode( WeakReference<NodeStore<ID>> storeRef, Bon bon, InputStream in, Class<?> keyType ) throws IOException {
        super( bon, in, keyType );
        childIds = bon.fromBinary( in, Integer[].class );
        this.storeRef = storeRef;
    }

    @Override
    boolean isBranch() {
        return true;
    }

    @Override
    void writeTo( Bon bon, OutputStream out ) throws IOException {
        // The 'B' marker comes first. The reading constructor starts after it, so the reader must
        // consume the marker beforehand.
        out.write( 'B' );
        super.writeTo( bon, out );
        bon.toBinary( childIds, out );
    }

    private @Nonnull NodeStore<ID> getStore() {
        return storeRef.get();
    }

    @Nonnull
    IndexNode<ID> child( int i ) {
        return getStore().getNode( childIds[i] );
    }

    @Override
    @Nonnull
    ChangeResult insert( @Nonnull Object id, @Nullable Comparable<?> key ) {
        // A key equal to a separator is found at that index and goes to child i, left of the
        // separator.
        int i = search( key );
        if( i < 0 ) {
            // found a place to insert a new leaf at the position -i-1
            i = -i - 1;
        }

        IndexNode<ID> child = child( i );
        ChangeResult childChange = child.insert( id, key );
        if( childChange == ChangeResult.Changed ) {
            // A child with 512 or more entries is split.
            if( child.count() > 511 ) {
                // the series is full and need to be split
                ResultSnapshot result = child.split();
                // The separator goes in at i and the right half's id at i+1. The old child id is
                // removed from the store before slot i is overwritten with the left half's id;
                // otherwise it would be lost.
                getStore().persistSnapshot( result );

                // handle result
                insertAt( i, result.payload );
                childIds = insertInto( childIds, i + 1, result.rightCount );
                getStore().removeNode( childIds[i] );

                childIds[i] = result.leftCount;

                return ChangeResult.Changed;
            } else {
                // A change without a split is written back under the same id and reported as
                // ChildChanged, so the parent leaves its own arrays untouched.
                getStore().putNode( childIds[i], child );
                return ChangeResult.ChildChanged;
            }
        }
        return childChange;
    }

    @Override
    @Nonnull ChangeResult remove( @Nonnull Object id, @Nonnull Comparable<?> key ) {
        int i = search( key );
        if( i < 0 ) {
            // the child that can contain the key is at the position -i-1
            i = -i - 1;
        }

        IndexNode<ID> child = child( i );
        ChangeResult childChange = child.remove( id, key );
        if( childChange == ChangeResult.Changed ) {
            getStore().putNode( childIds[i], child );
            return ChangeResult.ChildChanged;
        }
        return childChange;
    }

    @Override
    boolean matchRange( int from, int to, Object value, SearchCondition condition, SearchResultHolder<?> holder, String tagSpatialType, String tagUnit ) {
        for( int i = from; i < to; i++ ) {
            IndexNode<ID> child = child( i );
            if( !child.match( value, condition, holder, tagSpatialType, tagUnit ) ) {
                return false;
            }
        }
        return true;
    }

    @Override
    boolean matchAll( SearchResultHolder<?> holder, String tagSpatialType, SearchCondition condition ) {
        for( int i = 0; i < childIds.length; i++ ) {
            IndexNode<ID> child = child( i );
            if( !child.matchAll( holder, tagSpatialType, condition ) ) {
                return false;
            }
        }
        return true;
    }

    @Override
    int count() {
        return childIds.length;
    }

    /**
     * @return split this node into two halves and return the separating value
     */
    @Override
    ResultSnapshot split() {
        // With 512 children, splitPos is 256. The left node gets values 0-254 and children 0-255,
        // the right node gets values 256-510 and children 256-511, and value 255 moves up as the
        // separator.
        ResultSnapshot result = new ResultSnapshot();
        // create the new data series with half of the items
        int splitPos = childIds.length / 2;

        // because all values are included we need one value back.
        result.leftSeries = new BranchNode<>( storeRef, valuesBetween( 0, splitPos - 1 ), Arrays.copyOfRange( childIds, 0, splitPos ) );

        Object[] rightValues = valuesBetween( splitPos, childIds.length - 1 );
        result.rightSeries = new BranchNode<>( storeRef, rightValues, Arrays.copyOfRange( childIds, splitPos, childIds.length ) );

        // the separating value for the parent node
        result.payload = getValue( splitPos - 1 );

        return result;
    }

    @Override
    public long getSizeInMemory() {
        // Adds 32 bytes plus 20 per child on top of the values estimate.
        return super.getSizeInMemory() + 32L + childIds.length * 20;
    }

    @Override
    void dump( PrintStream out, String indent ) throws IOException {
        // print any error to the output
        try {
            for( int i = 0; i < childIds.length; i++ ) {
                child( i ).dump( out, indent + "\t" );
            }
        } catch( Throwable e ) {
            e.printStackTrace( out );
        }
    }

}
