/*
 * Keeps cache entries in a concurrent map from key to CacheEntry, each built with the map's
 * current timeout, and passes swap writing to the store given at construction. Reads through get,
 * containsKey and resetTimeout check an entry for expiry and, when it has expired, route it
 * through expire, which removes it, releases it and notifies the timeout listeners. put reports
 * entries to MemoryObserver and get marks their use there, while swapAll walks all entries to swap
 * out live ones and expire stale ones. The key and entry views iterate over snapshots, so removing
 * through them goes back through the map's own removal.
 */
package com.inet.cache.internal;

import com.inet.cache.CacheStrategy;
import com.inet.cache.CacheTimeoutListener;
import com.inet.cache.DataMapEntry;
import com.inet.cache.StoreMap;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CacheMap<K, V> implements StoreMap<K, V> {

    /**
     * Store that writes swap data; insert delegates to it and isMemoryOnly inspects its exact
     * class.
     */
    @Nonnull
    private final SwapCacheBase<K, V> store;

    /**
     * Timeout given to every new CacheEntry, to put on existing entries and to touch; changing it
     * leaves existing entries unchanged until they are put or touched again.
     */
    private int timeout;

    /**
     * Chooses how reads test expiry: when true they call touch with the timeout and take its
     * result as the expired flag, otherwise they only ask isExpired.
     */
    private boolean restartTimeoutAfterUse;

    private Predicate<DataMapEntry<K, V>> timeoutCheck;

    @Nonnull
    private final CacheStrategy strategy;

    /**
     * Concurrent map so that swapAll, expire and readers can work on it at the same time; its
     * iterators do not fail on concurrent changes.
     */
    private Map<K, CacheEntry<K, V>> entries = new ConcurrentHashMap<>();

    /**
     * Created on the first addTimeoutListener call and null until then, which expire checks before
     * firing.
     */
    private Set<CacheTimeoutListener<K, V>> timeoutListeners;

    /**
     * Created lazily by keySet and reused on later calls.
     */
    private Set<K> keySetView;

    /**
     * Created lazily by entrySet and reused on later calls.
     */
    private Set<Entry<K, V>> entrySetView;

    CacheMap( @Nonnull SwapCacheBase<K, V> store, @Nonnull CacheStrategy strategy ) {
        this.store = store;
        this.strategy = strategy;
    }

    /**
     * Background thread is swapping out objects, if needed.
     * 
     * @return the number of swapping objects
     * @throws Exception if some error occurred while swap out
     */
    @Override
    public long swapAll() throws Exception {
        // Expired entries add zero because swapOut expires them instead of swapping; the total is
        // the sum of what each live entry's swapOut reports.
        long swapCleared = 0;
        for( CacheEntry<K, V> value : entries.values() ) {
            swapCleared += swapOut( value );
        }
        return swapCleared;

    }

    /**
     * Sets the timeout until data will deleted.
     * 
     * @param timeout             timeout until data will deleted.
     * @param restartTimeoutAfterUse need only to set to true if the key should live longer than the currently set timeout.
     */
    @Override
    public void setTimeout( int timeout, boolean restartTimeoutAfterUse ) {
        this.timeout = timeout;
        // Restarting on use is switched off for a timeout of zero or less, e.g. setTimeout(0,
        // true) stores false, so reads fall back to isExpired.
        this.restartTimeoutAfterUse = restartTimeoutAfterUse && timeout > 0;
    }

    /**
     * Sets the timeout check.
     *
     * @param timeoutCheck timeout function
     */
    @Override
    public void setTimeoutCheck( Predicate<DataMapEntry<K, V>> timeoutCheck ) {
        this.timeoutCheck = timeoutCheck;
    }

    /**
     * Get the check for the timeout.
     *
     * @return the timeout function
     */
    Predicate<DataMapEntry<K, V>> getTimeoutCheck() {
        return timeoutCheck;
    }

    /**
     * Get the strategy that uses this map.
     *
     * @return the strategy
     */
    @Override
    public @Nonnull CacheStrategy getStrategy() {
        return strategy;
    }

    /**
     * Test if this cache uses the memory only.
     *
     * @return flag
     */
    boolean isMemoryOnly() {
        // Exact class comparison, so a subclass of MemoryWriterFactory would not count as memory
        // only.
        return store.getClass() == MemoryWriterFactory.class;
    }

    /**
     * Insert the value into this store.
     *
     * @param key   the key
     * @param value the value
     * @return the data
     * @throws Exception if some error occurred
     */
    @Nullable CacheValue<K, V> insert( K key, V value ) throws Exception {
        return store.createSwapData( key, value );
    }

    @Override
    public int size() {
        return entries.size();
    }

    @Override
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    @Override
    public boolean containsKey( @Nullable Object key ) {
        CacheEntry<K, V> value = entries.get( key );
        if( value == null ) {
            return false;
        }
        // Either branch yields true for an expired entry; the entry is then removed, listeners are
        // told, and the key is reported as absent.
        if( restartTimeoutAfterUse ? value.touch( timeout ) : value.isExpired() ) {
            expire( value );
            return false;
        }
        return true;
    }

    @Override
    public boolean containsValue( @Nullable Object value ) {
        if( value == null ) {
            return false;
        }
        // Goes through entrySet, which reads each entry's value; a null argument is answered false
        // before any scan.
        for( Entry<K, V> entry : entrySet() ) {
            if( value.equals( entry.getValue() ) ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public V get( Object key ) {
        CacheEntry<K, V> value = entries.get( key );
        if( value == null ) {
            return null;
        }
        if( restartTimeoutAfterUse ? value.touch( timeout ) : value.isExpired() ) {
            expire( value );
            return null;
        }

        // The value is read before markUse, so a failed load throws without the entry being marked
        // as used.
        Object obj = value.getValue();
        MemoryObserver.markUse( value );
        return (V)obj;
    }

    @Override
    public V getIfInMemory( Object key ) {
        CacheEntry<K, V> value = entries.get( key );
        if( value == null ) {
            return null;
        }
        // Skips the expiry check and the markUse that get performs, returning only what
        // getRawValue yields.
        return value.getRawValue();
    }

    @Override
    public V put( K key, V value ) {
        CacheEntry<K, V> old = entries.get( key );
        // New keys get a fresh entry registered with MemoryObserver and return null; an existing
        // entry is kept, gets the current timeout again, is registered again and returns what its
        // setValue returns.
        if( old == null ) {
            CacheEntry<K, V> newEntry = new CacheEntry<K, V>( key, value, this, timeout );
            entries.put( key, newEntry );
            MemoryObserver.add( newEntry );
            return null;
        }
        old.setTimeout( timeout );
        MemoryObserver.add( old );
        return old.setValue( value );
    }

    /**
     * Add a new value to this store.
     *
     * @param key   the key
     * @param value the data
     */
    public void putValue( K key, CacheValue<K, V> value ) {
        // Unlike put, the entry is not passed to MemoryObserver.add, and an existing entry for the
        // key is replaced rather than updated.
        CacheEntry<K, V> newEntry = new CacheEntry<K, V>( key, value, this, timeout );
        entries.put( key, newEntry );
    }

    /**
     * Swap out the value of the entry, if it is not expired.
     *
     * @param value the value to swap out
     * @return the number of cleared values
     * @throws Exception if some error occurred while swap out
     */
    private long swapOut( CacheEntry<K, V> value ) throws Exception {
        if( value == null ) {
            return 0;
        }
        if( value.isExpired() ) {
            expire( value );
            return 0;
        }
        return value.swapOut();
    }

    @Override
    public long getSwapSize() {
        long swapSize = 0;
        for( Entry<K, CacheEntry<K, V>> entry : entries.entrySet() ) {
            swapSize += entry.getValue().getSwapSize();
        }
        return swapSize;
    }

    @Override
    public long getSwapSize( Object key ) {
        CacheEntry<K, V> pointer = entries.get( key );
        if( pointer == null ) {
            return 0;
        }
        return pointer.getSwapSize();
    }

    @Override
    public V remove( Object key ) {
        // The removed entry is released with both flags set to true.
        CacheEntry<?, ?> removed = entries.remove( key );
        if( removed != null ) {
            removed.release( true, true );
        }
        return null;
    }

    @Override
    public void putAll( Map<? extends K, ? extends V> m ) {
        for( Entry<? extends K, ? extends V> e : m.entrySet() ) {
            put( e.getKey(), e.getValue() );
        }
    }

    /**
     * Cleanup the cache.
     */
    @Override
    public void clear() {
        clearEntries( true );
    }

    void clearEntries( boolean removeFromOberver ) {
        // Every entry leaves MemoryObserver first, before any release; each is then removed
        // through the iterator and released with the caller's observer flag, which clear passes as
        // true.
        for( Entry<K, CacheEntry<K, V>> entry : entries.entrySet() ) {
            MemoryObserver.remove( entry.getValue() );
        }
        Iterator<Entry<K, CacheEntry<K, V>>> it = entries.entrySet().iterator();
        while( it.hasNext() ) {
            Entry<K, CacheEntry<K, V>> entry = it.next();
            it.remove();
            entry.getValue().release( true, removeFromOberver );
        }
        entries.clear();
    }

    @Override
    public @Nonnull Set<K> keySet() {
        Set<K> ks;
        // Reads the cached field into a local once so the check and the return see the same value.
        return (ks = keySetView) == null ? (keySetView = new KeySet()) : ks;
    }

    /**
     * Not supported.
     *
     * @return never
     * @throws UnsupportedOperationException always
     */
    @Override
    public @Nonnull Collection<V> values() {
        throw new UnsupportedOperationException();
    }

    @Override
    public @Nonnull Set<Entry<K, V>> entrySet() {
        Set<Entry<K, V>> es;
        return (es = entrySetView) == null ? (entrySetView = new EntrySet()) : es;
    }

    @Override
    public void addTimeoutListener( CacheTimeoutListener<K, V> listener ) {
        if( listener == null ) {
            // A null listener is rejected at once rather than failing later when expire fires.
            throw new NullPointerException("listener is null");
        }
        if( timeoutListeners == null ) {
            timeoutListeners = ConcurrentHashMap.newKeySet();
        }
        timeoutListeners.add( listener );
    }

    void expire( CacheEntry<K, V> value ) {
        Object key;
        Object raw;
        boolean released;
        // Reading the key, raw value and released flag, removing the key and releasing all happen
        // under the entry's monitor, so two threads expiring the same entry see one consistent
        // released state.
        synchronized( value ) {
            key = value.getKey();
            raw = value.getRawValue();
            released = value.isReleased();
            entries.remove( key );
            if( !released ) {
                value.release( false, true );
            }
        }
        // fire listener
        if( timeoutListeners != null && !released ) {
            for( CacheTimeoutListener<K, V> listener : timeoutListeners ) {
                try {
                    listener.timeout( (K)key, (V)raw );
                } catch( Throwable t ) {
                    MemoryObserver.logger.error( t );
                }
            }
        }
    }

    @Override
    public void resetTimeout( K key ) {
        CacheEntry<K, V> value = entries.get( key );
        if( value == null ) {
            return;
        }
        // Unlike get, touch is called here whatever restartTimeoutAfterUse is set to; a true
        // result expires the entry, otherwise the use is marked.
        if( value.touch( timeout ) ) {
            expire( value );
        } else {
            MemoryObserver.markUse( value );
        }
    }

    @Override
    public long timeout( K key ) {
        CacheEntry<K, V> value = entries.get( key );
        if( value == null ) {
            // An unknown key reports Long.MAX_VALUE.
            return Long.MAX_VALUE;
        }
        return value.timeout();
    }

    @Override
    public long getMemorySize() {
        long memorySize = 0;
        for( Entry<K, CacheEntry<K, V>> entry : entries.entrySet() ) {
            memorySize += entry.getValue().getMemorySize();
        }
        return memorySize;
    }

    private final class KeySet extends AbstractSet<K> {

        @Override
        public Iterator<K> iterator() {
            return new Iterator<K>() {

                private final Iterator<K> iterator;

                private K lastKey;

                {
                    // Copies the keys into a HashSet so iteration runs over a snapshot that later
                    // map changes do not affect.
                    iterator = new HashSet<K>( entries.keySet() ).iterator();
                }

                @Override
                public boolean hasNext() {
                    return iterator.hasNext();
                }

                @Override
                public K next() {
                    return lastKey = iterator.next();
                }

                @Override
                public void remove() {
                    // Removes from the map first, which releases the entry, then drops the key
                    // from the snapshot.
                    CacheMap.this.remove( lastKey );
                    iterator.remove();
                }
            };
        }

        @Override
        public final void clear() {
            CacheMap.this.clear();
        }

        @Override
        public boolean contains( Object o ) {
            return containsKey( o );
        }

        @Override
        public final boolean remove( Object key ) {
            // containsKey may expire the entry itself, in which case this returns false even
            // though removal is still attempted.
            boolean contained = containsKey( key );
            CacheMap.this.remove( key );
            return contained;
        }

        @Override
        public int size() {
            return CacheMap.this.size();
        }
    }

    private class EntrySet extends AbstractSet<Entry<K, V>> {

        @Override
        public Iterator<Entry<K, V>> iterator() {
            return new Iterator<Entry<K, V>>() {

                private final Iterator<CacheEntry<K, V>> iterator;

                private CacheEntry<K, V> lastValue;
                {
                    // Snapshot of the CacheEntry objects themselves; each one is handed out as the
                    // Map.Entry, so getValue is answered by the entry.
                    Set<CacheEntry<K, V>> set = new HashSet<>();
                    for( Entry<K, CacheEntry<K, V>> entry : entries.entrySet() ) {
                        set.add( entry.getValue() );
                    }
                    iterator = set.iterator();
                }

                @Override
                public boolean hasNext() {
                    return iterator.hasNext();
                }

                @Override
                public Entry<K, V> next() {
                    return lastValue = iterator.next();
                }

                @Override
                public void remove() {
                    CacheMap.this.remove( lastValue.getKey() );
                    iterator.remove();
                }
            };
        }

        @Override
        public void clear() {
            CacheMap.this.clear();
        }

        @Override
        public boolean contains( Object o ) {
            // Matches against the stored CacheEntry objects, so only a CacheEntry held by this map
            // is found.
            return entries.values().contains( o );
        }

        @Override
        public int size() {
            // Counts raw entries with no expiry check, like CacheMap.size.
            return entries.size();
        }

        @Override
        public boolean remove( Object o ) {
            // Only CacheEntry arguments are handled; the entry is released before its key is
            // removed, and the result tells whether the map still held that key.
            if( o instanceof CacheEntry ) {
                @SuppressWarnings("unchecked")
                CacheEntry<K, V> entry = (CacheEntry<K, V>)o;
                entry.release( true, true );
                return CacheMap.this.entries.remove( entry.getKey() ) != null;
            }
            return false;
        }
    }

}
