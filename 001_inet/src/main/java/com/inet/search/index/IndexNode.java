package com.inet.search.index;

import com.inet.cache.MemorySize;
import com.inet.error.ErrorCode;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.json.Bon;
import com.inet.lib.json.JsonException;
import com.inet.search.command.SearchCondition;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * A node in the index tree
 *
 */
abstract class IndexNode<ID> implements MemorySize, Saveable, Cloneable {

    /**
     * Nulls sort before every other value, so a null key can be stored and searched. All other
     * keys must be mutually Comparable.
     */
    private static final Comparator NULLS_FIRST = Comparator.nullsFirst( Comparator.naturalOrder() );

    /**
     * Kept sorted under NULLS_FIRST, which search relies on. insertAt and removeAt replace the
     * array instead of writing into it, so a shallow copy keeps seeing the old contents.
     */
    private Object @Nonnull [] values;

    IndexNode( Object @Nonnull [] values ) {
        this.values = values;
    }

    IndexNode( Bon bon, InputStream in, Class<?> keyType ) throws IOException {
        // The array gets keyType as its component type, and insertInto and removeFrom keep that
        // type when they copy.
        values = Objects.requireNonNull( (Object[])bon.fromBinary( in, Array.newInstance( keyType, 0 ).getClass(), null, null ) );
    }

    abstract boolean isBranch();

    @Override
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Caller must check it" )
    public void save( Bon bon, String fileName ) throws IOException {
        Path path = Paths.get( fileName );
        // A JsonException on the first write is retried once with a fresh stream. A second
        // failure, or any IOException, propagates.
        try( OutputStream outputStream =
            new FastBufferedOutputStream( Channels.newOutputStream( FileChannel.open( path, StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING ) ), 128 * 1024 ) ) {
            writeTo( bon, outputStream );
        } catch( JsonException je ) {
            // retry once with the same options
            try( OutputStream outputStream =
                new FastBufferedOutputStream( Channels.newOutputStream( FileChannel.open( path, StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING ) ), 128 * 1024 ) ) {
                writeTo( bon, outputStream );
            }
        }

    }

    void writeTo( Bon bon, OutputStream out ) throws IOException {
        bon.toBinary( values, out );
    }

    /**
     * Insert a document id into a tag value
     *
     * @param id the document.
     * @param value the tag value for that document
     * @return if the insertion was a change to the tree
     */
    abstract @Nonnull ChangeResult insert( @Nonnull Object id, @Nullable Comparable<?> value );

    /**
     * Remove a document id from a tag value
     *
     * @param id the document.
     * @param value the tag value for that document
     * @return if the removal was a change to the tree
     */
    abstract @Nonnull ChangeResult remove( @Nonnull Object id, @Nonnull Comparable<?> value );

    /**
     * Match all leafs from start to end to the condition
     *
     * @param start the start index
     * @param end the end index
     * @param value the value used in the condition
     * @param condition the condition itself
     * @param holder the list of valid ids.
     * @param tagSpatialType the spatial type of the tag field
     * @param tagUnit tje tag value unit
     * @return true if all ids match
     */
    abstract boolean matchRange( int start, int end, Object value, SearchCondition condition, SearchResultHolder<?> holder, String tagSpatialType, String tagUnit );

    /**
     * Match all values and ids to the {@link SearchResultHolder}
     *
     * @param holder result holder
     * @param tagSpatialType the spatial type of the tag field
     * @param condition the condition
     * @return false if matchining should stoped
     */
    abstract boolean matchAll( SearchResultHolder<?> holder, String tagSpatialType, SearchCondition condition );

    /**
     * @return the number of values at this level, internally
     */
    abstract int count();

    <T> @Nonnull Iterator<T> newIterator( boolean ascending, TagIndex.@Nonnull IteratorType type, @Nullable Comparable<?> greaterEqual, @Nonnull Predicate<Object> filter,
                                          NodeStore<ID> store, @Nullable Function<Object, String> keyMapper ) {
        return new IndexIterator<>( this, ascending, type, greaterEqual, filter, store, keyMapper );
    }

    /**
     * Split this node into two halves.
     *
     * @return the {@link ResultSnapshot} with the two new nodes and the separating value
     */
    abstract ResultSnapshot split();

    /**
     * Follows Arrays.binarySearch: the index if found, else -(insertion point)-1. For values [b,
     * d, f], search(d) is 1 and search(c) is -2, insertion point 1.
     */
    int search( Object value ) {
        return Arrays.binarySearch( values, value, NULLS_FIRST );
    }

    void insertAt( int i, @Nonnull Object value ) {
        values = insertInto( values, i, value );
    }

    void removeAt( int i ) {
        values = removeFrom( values, i );
    }

    /**
     * Computes the position range [from, to) that can hold matches and hands it to matchRange. In
     * a branch a position is a child, and child i holds keys above values[i-1] up to values[i]. So
     * a range ending at an insertion point is widened by one. Returns false when matching should
     * stop.
     */
    boolean match( Object value, SearchCondition condition, SearchResultHolder<?> holder, String tagSpatialType, String tagUnit ) {
        int from;
        int to;
        int result;
        switch( condition.getOperator() ) {
            case StartsWith:
                // Only strings get a prefix range; other types are matched as Equals.
                if( value.getClass() == String.class ) {
                    // add the start as Equals and search for a bigger value without the last char
                    result = search( value );
                    if( result >= 0 ) {
                        from = result;
                    } else {
                        // all leaves that have result < 0 could include the search value. All other cannot.
                        from = -result - 1;
                    }
                    // to is exclusive. With prefix ab in [aa, ab, abz, ac], from is 1 and to is
                    // the position of ac, 3, so ab and abz are scanned.
                    to = prefixEnd( (String)value, from );
                    break;
                }
                // fall through
            case Equals:
                result = search( value );
                if( result >= 0 ) {
                    // +1 because the to value is excluded but it is included in the search
                    from = result;
                    to = result + 1;
                } else if( isBranch() ) {
                    // all values that have result < 0 could include the search value in a sub-node. All other cannot.
                    from = -result - 1;
                    to = from + 1;
                } else {
                    // not found
                    from = 0;
                    to = 0;
                }
                break;
            case LT:
                result = search( value );
                // Leaf example with [1, 3, 5]: LT 3 finds index 1, so only 1 is scanned; LT 4 gets
                // -3, so to is 2 and covers 1 and 3.
                from = 0;
                if( result >= 0 ) {
                    to = result;
                    // in a branch the child at the equal separator holds smaller keys too
                    if( isBranch() ) {
                        to++;
                    }
                } else {
                    // all leaves that have result < 0 could include the search value. All other cannot.
                    to = -result - 1;
                    // if this is a branch, than the sub-branches under this entries can be included!
                    if( isBranch() ) {
                        to++;
                    }
                }
                break;
            case LE:
                result = search( value );
                from = 0;
                if( result >= 0 ) {
                    // +1 because the to value is excluded but it is included in the search
                    to = result + 1;
                } else {
                    // all leaves that have result < 0 could include the search value. All other cannot.
                    to = -result - 1;
                    // if this is a branch, than the sub-branches under this entries can be included!
                    if( isBranch() ) {
                        to++;
                    }
                }
                break;
            case GT:
                result = search( value );
                // In a branch, child result+1 holds only keys above the equal separator, so
                // starting there is enough.
                if( result >= 0 ) {
                    // +1 because the to value is excluded but it is included in the search
                    from = result + 1;
                } else {
                    // all leaves that have result < 0 could include the search value. All other cannot.
                    from = -result - 1;
                    // if this is a branch, than the sub-branches under this entries can be included!
                    // BUT this is the from value, so this is not corrected here
                }
                to = count();
                break;
            case GE:
                result = search( value );
                if( result >= 0 ) {
                    from = result;
                } else {
                    // all leaves that have result < 0 could include the search value. All other cannot.
                    from = -result - 1;
                    // if this is a branch, than the sub-branches under this entries can be included!
                    // BUT this is the from value, so this is not corrected here
                }
                to = count();
                break;
            case Contains:
                if( value.getClass() == String.class ) {
                    // this cannot return the index range for the condition, only could be excluded
                    // because of that the values are scanned 
                    return matchContains( (String)value, condition, holder, tagSpatialType, tagUnit );
                }
                from = 0;
                to = 0;
                break;
            case Unequals:
                if( isBranch() ) {
                    // if is branch, then we cannot check the >= from!
                    from = 0;
                } else {
                    // when the values are the same search for < and >.
                    result = search( value );
                    if( result >= 0 ) {
                        // first match the part below the value
                        matchRange( 0, result, value, condition, holder, tagSpatialType, tagUnit );
                        from = result + 1;
                    } else {
                        // there is no entry with the same value so all match
                        from = 0;
                    }
                }
                // then the part above the value
                to = count();
                break;
            case BETWEEN:
                // value is a two-element array [low, high]. With values [1, 3, 5, 7] and [2, 5],
                // from is 1 and to is 3, scanning 3 and 5.
                Object[] values = (Object[])value;
                result = search( values[0] );
                if( result >= 0 ) {
                    from = result;
                } else {
                    // all leaves that have result < 0 could include the search value. All other cannot.
                    from = -result - 1;
                    // if this is a branch, than the sub-branches under this entries can be included!
                    // BUT this is the from value, so this is not corrected here
                }
                result = search( values[1] );
                if( result >= 0 ) {
                    // this value is included in the range
                    to = result + 1;
                } else {
                    // all leaves that have result < 0 could include the search value. All other cannot.
                    to = -result - 1;
                    // if this is a branch, than the sub-branches under this entries can be included!
                    if( isBranch() ) {
                        to++;
                    }
                }
                break;
            case NOT_BETWEEN:
                // Matches [0, to) below low here and [from, count) above high afterwards. With [1,
                // 3, 5, 7] and [2, 5], positions 0 and 3 are scanned.
                values = (Object[])value;
                result = search( values[0] );
                if( result >= 0 ) {
                    to = result;
                    // in a branch the child at the equal separator holds smaller keys too
                    if( isBranch() ) {
                        to++;
                    }
                } else {
                    // all leaves that have result < 0 could include the search value. All other cannot.
                    to = -result - 1;
                    // if this is a branch, than the sub-branches under this entries can be included!
                    if( isBranch() ) {
                        to++;
                    }
                }

                result = search( values[1] );
                if( result >= 0 ) {
                    // this value is included in the range
                    from = result + 1;
                } else {
                    // all leaves that have result < 0 could include the search value. All other cannot.
                    from = -result - 1;
                    // if this is a branch, than the sub-branches under this entries can be included!
                    // BUT this is the "from" value, so this is not corrected here
                }

                matchRange( 0, to, value, condition, holder, tagSpatialType, tagUnit );
                to = count();
                break;
            default:
                // Every operator needs a case here; any other operator fails at query time.
                throw new IllegalStateException( "Unknown operator: " + condition.getOperator() );
        }
        return matchRange( from, to, value, condition, holder, tagSpatialType, tagUnit );
    }

    /**
     * A substring test cannot be narrowed by sort order. A leaf tests each string value, and a
     * branch visits every child. Stops as soon as matchRange returns false.
     */
    private boolean matchContains( String value, SearchCondition condition, SearchResultHolder<?> holder, String tagSpatialType, String tagUnit ) {
        if( isBranch() ) {
            // a branch cannot exclude any child, so check all
            return matchRange( 0, count(), value, condition, holder, tagSpatialType, tagUnit );
        }
        for( int i = 0; i < values.length; i++ ) {
            Object leafValue = values[i];
            // null values and values that are not strings are skipped
            if( leafValue != null && leafValue.getClass() == String.class && ((String)leafValue).contains( value ) ) {
                if( !matchRange( i, i + 1, value, condition, holder, tagSpatialType, tagUnit ) ) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the exclusive end of the positions at or after from whose values start with value.
     * The bound is value with its last char incremented, so ab gives ac. value must be non-empty;
     * IndexIterator drops an empty bound before it gets here.
     */
    private int prefixEnd( String value, int from ) {
        int to;
        if( from < values.length ) {
            // if the a value exist than the to value is between from and from+1
            String newValue = value.substring( 0, value.length() - 1 ) + (char)( value.charAt( value.length() - 1 ) + 1 );
            to = this.search( newValue );
            if( to < 0 ) {
                // new value is inserted there, so this is the end of the matching prefix
                to = -to - 1;
            }
        } else {
            // prefix match ends with the length
            to = from;
        }
        if( isBranch() ) {
            // the child at the end position can also contain the prefix
            to++;
        }
        return to;
    }

    @Nonnull
    Object[] valuesBetween( int posFrom, int posTo ) {
        return Arrays.copyOfRange( values, posFrom, posTo );
    }

    Object getValue( int i ) {
        return values[i];
    }

    /**
     * Returns a new array one longer with value at i, where 0 <= i <= length. Example: [a, c] with
     * i 1 and b gives [a, b, c].
     */
    static <T> @Nonnull T[] insertInto( T @Nonnull [] current, int i, T value ) {
        @SuppressWarnings( "unchecked" )
        T[] newArray = (T[])Array.newInstance( current.getClass().getComponentType(), current.length + 1 );
        System.arraycopy( current, 0, newArray, 0, i );
        System.arraycopy( current, i, newArray, i + 1, current.length - i );
        newArray[i] = value;
        return newArray;
    }

    /**
     * Returns a new array without position i, where 0 <= i < length.
     */
    static <T> @Nonnull T[] removeFrom( T @Nonnull [] current, int i ) {
        @SuppressWarnings( "unchecked" )
        T[] newArray = (T[])Array.newInstance( current.getClass().getComponentType(), current.length - 1 );
        System.arraycopy( current, 0, newArray, 0, i );
        System.arraycopy( current, i + 1, newArray, i, newArray.length - i );
        return newArray;
    }

    /**
     * Calculates the memory requirements
     *
     * @return an estimation of the memory used for the data on heap
     */
    @Override
    public long getSizeInMemory() {
        // The element type is judged from the first element only, and a null first element counts
        // references only. Example with strings ab, cde and null: 16 + (40+4) + (40+6) + 4 = 110
        // bytes.
        long size;
        Object[] values = this.values;
        int capacity = values.length;
        if( capacity > 0 ) {
            if( values[0] == null ) {
                size = 16 + capacity * 4;
            } else {
                Class<?> elementType = values[0].getClass();
                if( elementType == String.class ) {
                    size = 16;
                    for( int i = 0; i < values.length; i++ ) {
                        // the memory requirement of a string object is hard to predict.
                        // estimate a fixed overhead and 2 bytes per char
                        Object elementValue = values[i];
                        if( elementValue != null ) {
                            size += 40 + ( (String)elementValue ).length() * 2;
                        } else {
                            size += 4;
                        }
                    }
                } else {
                    size = 16 + capacity * ( 4 + MemorySize.getSizeOfClass( elementType ) );
                }
            }
        } else {
            size = 16;
        }
        return size;
    }

    /**
     * Clone with a value copy, but without a copy of the previous state
     *
     * @return a copy
     */
    protected IndexNode copy() {
        // Shallow: the values array is shared. It stays stable because changes replace the array
        // rather than write into it.
        try {
            return (IndexNode)super.clone();
        } catch( CloneNotSupportedException cnse ) {
            ErrorCode.throwAny( cnse );
            return null;
        }
    }

    abstract void dump( PrintStream out, String indent ) throws IOException;

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Depth-first walk with one cursor per tree level. VALUES yields leaf values with at least one
     * id passing filter, mapped by keyMapper if set. ID yields single ids that pass filter. ENTRY
     * yields value-to-passing-ids entries.
     */
    private static class IndexIterator<ID> implements Iterator {

        private final ArrayDeque<IndexCursor> cursors = new ArrayDeque<>();

        private final boolean ascending;

        /**
         * Iterator over the ids of an id collection in {@link TagIndex.IteratorType#ID} mode. Every id of it is checked
         * against the predicate.
         */
        private Iterator<Object> pending;

        private Object current;

        /**
         * The next value is ready, {@link #current} contains the next value. Is this false means that we have to search
         * for the next value
         */
        private boolean ready;

        private final Predicate<Object> filter;

        private Comparable<?> lowerBound;

        private NodeStore<ID> store;

        private Function<Object, String> keyMapper;

        private final TagIndex.IteratorType type;

        IndexIterator( IndexNode<ID> root, boolean ascending, TagIndex.@Nonnull IteratorType type, @Nullable Comparable<?> lowerBound, @Nonnull Predicate<Object> filter,
                       NodeStore<ID> store, @Nullable Function<Object, String> keyMapper ) {
            this.ascending = ascending;
            this.type = type;
            this.store = store;

            // An empty string bound counts as no bound. Any other bound limits every level in
            // newCursor.
            if( lowerBound != null && ( lowerBound.getClass() != String.class || !( (String)lowerBound ).isEmpty() ) ) {
                this.lowerBound = lowerBound;
            }
            cursors.push( newCursor( root ) );
            this.filter = filter;
            this.keyMapper = keyMapper;
        }

        @Override
        public boolean hasNext() {
            // Repeated hasNext calls do not advance; only next clears ready.
            if( ready ) {
                return true;
            }
            // check if a next value is pending
            if( pending != null ) {
                advanceMatch();
                if( ready ) {
                    return true;
                }
            }

            for( ;; ) {
                try {
                    IndexCursor c = cursors.peek();

                    if( c == null ) {
                        // not more elements
                        return false;
                    }

                    // search for next child position
                    IndexNode cursorNode = c.node;
                    int i = c.next2( ascending );
                    if( i < 0 ) {
                        // remove the empty cursor
                        cursors.pop();
                    } else {
                        if( cursorNode.isBranch() ) {
                            // go one step deeper into a new cursor
                            IndexCursor newCursor = newCursor( ( (BranchNode)cursorNode ).child( i ) );
                            cursors.push( newCursor );
                        } else {
                            switch( type ) {
                                case VALUES:
                                    // A value is skipped when none of its ids pass filter.
                                    if( !matchesAny( ( (IdSource)cursorNode ).rawAt( i ) ) ) {
                                        continue;
                                    }
                                    current = cursorNode.getValue( i );
                                    if( keyMapper != null && current != null ) {
                                        current = keyMapper.apply( current );
                                    }
                                    break;
                                case ID:
                                    current = ( (IdSource)cursorNode ).rawAt( i );
                                    // Ids of a collection are handed out one by one through
                                    // pending. The leaf position itself is already consumed.
                                    if( current instanceof IdCollection ) {
                                        Iterator<?> iter = ( (IdCollection<?>)current ).iterator();
                                        pending = (Iterator<Object>)iter;
                                        advanceMatch();
                                        if( !ready ) {
                                            continue;
                                        }
                                        break;
                                    }
                                    // test id
                                    if( !filter.test( current ) ) {
                                        current = null;
                                        continue;
                                    }
                                    break;
                                case ENTRY:
                                    final Object key = cursorNode.getValue( i );
                                    final Set<Object> matchingIds;
                                    Object otherIds = ( (IdSource)cursorNode ).rawAt( i );
                                    // scan all ids if the ID match
                                    if( otherIds instanceof IdCollection ) {
                                        matchingIds = new HashSet<>( ( (IdCollection)otherIds ).size() );
                                        for( Object id : (IdCollection<ID>)otherIds ) {
                                            if( filter.test( id ) ) {
                                                matchingIds.add( id );
                                            }
                                        }
                                    } else {
                                        if( filter.test( otherIds ) ) {
                                            matchingIds = Collections.singleton( otherIds );
                                        } else {
                                            matchingIds = Collections.emptySet();
                                        }
                                    }
                                    if( matchingIds.isEmpty() ) {
                                        // go to the next value
                                        continue;
                                    }
                                    current = new AbstractMap.SimpleEntry<>( key, matchingIds );
                                    break;
                                default:
                                    throw new IllegalStateException( "Unkown type: " + type );
                            }
                            ready = true;
                            return true;
                        }
                    }
                } catch( ArrayIndexOutOfBoundsException e ) {
                    // a change of the tree during the iteration can cause this exception, retry
                }
            }
        }

        private boolean matchesAny( Object otherIds ) {
            if( otherIds instanceof IdCollection ) {
                Iterator iter = ( (IdCollection<?>)otherIds ).iterator();
                while( iter.hasNext() ) {
                    Object nextId = iter.next();
                    if( filter.test( nextId ) ) {
                        return true;
                    }
                }
                // no mathces found, so continue with the next property values.
                return false;
            } else {
                return filter.test( otherIds );
            }
        }

        /**
         * With a bound, each node is limited to the positions that can hold it: the prefix range
         * for strings, otherwise the single position found by search.
         */
        private @Nullable IndexCursor newCursor( @Nonnull IndexNode node ) {
            if( lowerBound == null ) {
                return new IndexCursor( node, ascending );
            } else {
                int pos = node.search( lowerBound );
                int from;
                int to;
                if( pos >= 0 ) {
                    from = pos;
                } else {
                    from = -pos - 1;
                }
                if( lowerBound.getClass() == String.class ) {
                    to = node.prefixEnd( (String)lowerBound, from );
                } else {
                    to = from + 1;
                }
                IndexCursor cursor = new IndexCursor( node, from, to );
                if( !ascending ) {
                    cursor.pos = to;
                    cursor.end = from - 1;
                }
                return cursor;
            }
        }

        private void advanceMatch() {
            while( pending.hasNext() ) {
                current = pending.next();
                if( filter.test( current ) ) {
                    ready = true;
                    return;
                }
            }
            current = null;
            pending = null;
        }

        @Override
        public Object next() {
            if( !ready && !hasNext() ) {
                throw new NoSuchElementException();
            }
            Object next = this.current;
            this.current = null;
            this.ready = false;
            return next;
        }

    }

    /**
     * pos is the last returned position and end is exclusive in the walking direction. next2 moves
     * first and returns -1 once end is reached.
     */
    private static class IndexCursor {

        private IndexNode node;

        private int pos;

        private int end;

        /**
         * Ascending with count 3: pos starts at -1, so next2 yields 0, 1, 2, then -1. Descending
         * starts at 3 and yields 2, 1, 0.
         */
        IndexCursor( IndexNode node, boolean ascending ) {
            this.node = node;
            if( ascending ) {
                pos = -1;
                end = node.count();
            } else {
                pos = node.count();
                end = -1;
            }
        }

        /**
         * Leaves are copied so the cursor keeps reading the values array as it was when created.
         * pos starts one before lowerBound so the first next2 returns lowerBound.
         */
        IndexCursor( IndexNode node, int lowerBound, int upperBound ) {
            if( node.isBranch() ) {
                this.node = node;
            } else {
                this.node = node.copy();
            }
            this.pos = lowerBound - 1;
            this.end = upperBound;
        }

        int next2( boolean ascending ) {
            if( ascending ) {
                if( ++pos >= end ) {
                    return -1;
                }
            } else {
                if( --pos <= end ) {
                    return -1;
                }
            }
            return pos;
        }
    }
}
