package com.inet.cache.internal;

import com.inet.cache.CacheStrategy;
import com.inet.cache.DataMapEntry;
import com.inet.cache.MemorySize;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A entry in the cache.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
@SuppressWarnings("javadoc")
public class CacheEntry<K, V> implements DataMapEntry<K, V>
{

    private final K key;

    private V value;

    @Nonnull
    private final CacheMap<K, V> cacheMap;

    private CacheValue<K, V> swapData;

    private long expiry;

    // links in the entry list
    private CacheEntry<K, V> prev = this;

    private CacheEntry<K, V> next = this;

    private CacheEntry<K, V> before = null;

    /**
     * Creates an entry with no key, value or owner and a permanent expiry. Its prev and next point
     * to itself, so on its own it forms an empty circular list.
     */
    CacheEntry()
    {
        this( null, null, null, null, 0 );
    }

    /**
     * @param key      the key of this entry
     * @param value    the value of this entry
     * @param cacheMap the owner of this entry
     * @param seconds  timeout in seconds - if a cache entry isn't accessed for this time then the entry can be
     *                 swapped out. This value can be ignored if the owner has no swapping activated or has deactivated
     *                 the timeout at all!<br>
     *                 The timeout start at the last set of the value, after creating or re-swapping of the value.<br>
     *                 {@code <= 0} value is permanent - means a timeout of {@link Long#MAX_VALUE}.
     */
    public CacheEntry( @Nonnull K key, @Nonnull V value, @Nonnull CacheMap<K, V> cacheMap, int seconds )
    {
        // The shared constructor accepts nulls, so the null checks for the public form run after
        // the fields are set.
        this( key, value, null, cacheMap, seconds );
        if( key == null )
        {
            throw new NullPointerException( "key is null for value: " + value );
        }
        if( value == null )
        {
            throw new NullPointerException( "value is null for key: " + key );
        }
    }

    /**
     * <b>Attention:</b>This constructor directly swap out an entry!<br>
     * It can be used to create a place holder for the correct reference of the key and its size. This entry contains an
     * {@link CacheValue} and will load it data on the first access of the value.
     *
     * @param key      the key of this entry
     * @param data     the swap data of this entry
     * @param cacheMap the owner of this entry
     * @param seconds  timeout in seconds - if a cache entry isn't accessed for this time then the entry can be
     *                 swapped out. This value can be ignored if the owner has no swapping activated or has deactivated
     *                 the timeout at all!<br>
     *                 The timeout start at the last set of the value, after creating or re-swapping of the value.<br>
     *                 {@code <= 0} value is permanent - means a timeout of {@link Long#MAX_VALUE}.
     */
    public CacheEntry( @Nonnull K key, @Nonnull CacheValue<K, V> data, @Nonnull CacheMap<K, V> cacheMap, int seconds )
    {
        // A placeholder that starts swapped out: value stays null until the first getValue loads
        // it from data.
        this( key, null, data, cacheMap, seconds );
        if( key == null )
        {
            throw new NullPointerException( "key is null" );
        }
        if( data == null )
        {
            throw new NullPointerException( "data is null for key: " + key );
        }
    }

    private CacheEntry( K key, V value, CacheValue<K, V> data, CacheMap<K, V> cacheMap, int seconds )
    {
        this.key = key;
        this.value = value;
        this.swapData = data;
        this.cacheMap = cacheMap;
        // A seconds value of zero or less means permanent. For example, 30 gives an expiry of now
        // + 30000 ms. The 1000L keeps the product in long, so large second counts cannot overflow
        // int.
        if( seconds <= 0 )
        {
            expiry = Long.MAX_VALUE;
        }
        else
        {
            expiry = System.currentTimeMillis() + seconds * 1000L;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public K getKey()
    {
        return key;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public V getValue()
    {
        // Read the field once, so a concurrent swapOut that sets it to null cannot turn a non-null
        // check into a null return. If both value and swapData are null (released), this returns
        // null.
        V val = value;
        if( val == null )
        {
            synchronized( this )
            {
                if( swapData != null )
                {
                    val = swapData.load( this );
                    this.value = val;
                    // A loaded value is in memory again, so it is registered with the observer
                    // again.
                    MemoryObserver.add( this );
                }
            }
        }
        return val;
    }

    /**
     * Get the value without informing the system about this read!
     */
    @Nullable V getRawValue()
    {
        // Does not load swapped data, so the result is null while the entry is swapped out or
        // released.
        return value;
    }

    /**
     * Get the size of the value of this entry.
     * 
     * @return the RAM-size of value.
     */
    public long getMemorySize()
    {
        // Counts only the value held in memory; the written form is reported by getSwapSize.
        return MemorySize.getSizeOfObject( value );
    }

    /**
     * {@inheritDoc}
     * <p>
     * <b>Warning:</b> This method will destroy any swapping value. But if a <code>setValue( value )</code> is called
     * immediately after then the size must not change.
     */
    @Override
    public V setValue( V value )
    {
        if( value == null )
        {
            throw new NullPointerException( "value is null for key: " + key );
        }
        // The old value is null if the entry was swapped out; the stored copy is then dropped
        // without being read.
        V oldValue = this.value;
        this.value = value;
        synchronized( this )
        {
            // dispose old data
            if( swapData != null )
            {
                swapData.clear();
                swapData = null;
            }
        }
        return oldValue;
    }

    /**
     * Prepare a swap out, that write the value on disk. But makes it not available to reader thread
     */
    void prepareSwap() throws Exception
    {
        // Writes the value but keeps it in memory, so readers still get it without a load. A later
        // swapOut reuses this swap data and does not write again. If insert returns null, nothing
        // is remembered.
        CacheValue<K, V> newSwapData;
        if( swapData == null && value != null )
        {
            synchronized( this )
            {
                if( swapData == null && value != null )
                {
                    // write the data but keep the value in memory
                    newSwapData = cacheMap.insert( key, value );
                    swapData = newSwapData;
                }
            }
        }
    }

    /**
     * Swaps out the value of this entry. If the entry was already swapped before then nothing happen.
     * 
     * @return the byte size of value or {@code 0} if no value was stored.
     */
    long swapOut() throws Exception
    {
        // Already swapped out or released: nothing to write.
        if( value == null )
        {
            return 0;
        }
        CacheValue<K, V> oldSwapData = swapData;
        if( oldSwapData == null )
        {
            synchronized( this )
            {
                oldSwapData = swapData;
                if( oldSwapData == null && value != null )
                {
                    // write and make the access
                    swapData = oldSwapData = cacheMap.insert( key, value );
                }
            }
        }
        if( oldSwapData == null )
        {
            // Only when insert wrote nothing; the value then stays in memory.
            return 0;
        }
        value = null;
        return oldSwapData.getSize();
    }

    /**
     * The stored size, or 0 while nothing has been written.
     */
    long getSwapSize()
    {
        CacheValue<K, V> oldSwapData = swapData;
        if( oldSwapData == null )
        {
            return 0;
        }
        return oldSwapData.getSize();
    }

    /**
     * Removes the value and the swap data of this entry.
     * 
     * @param clear set this entry free from the memory listener.
     * @param isFinal if <code>true</code>, then the swap data is erased
     */
    void release( boolean clear, boolean isFinal )
    {
        // Leaving the observer happens outside the lock. With isFinal false, the stored data stays
        // in place and only the reference is dropped.
        if( clear )
        {
            MemoryObserver.remove( this );
        }
        synchronized( this )
        {
            if( swapData != null && isFinal )
            {
                swapData.clear();
            }
            swapData = null;
            value = null;
        }
    }

    /**
     * true if the value and the swap data of this entry was removed.
     * 
     * @return true if the value and the swap data of this entry was removed.
     */
    boolean isReleased()
    {
        return swapData == null && value == null;
    }

    boolean isPermanent()
    {
        // Permanent only when there is no timeout and the owner keeps its values in memory only.
        return expiry == Long.MAX_VALUE && cacheMap.isMemoryOnly();
    }

    /**
     * Check if this entry can time out before the given time.
     * 
     * @param time point of time in format of {@link System#currentTimeMillis()}.
     * @return <code>true</code> if the this entry can time out before the given time.
     */
    boolean isExpiredBefore( long time )
    {
        // The owner's timeout check can veto an expiry; with no check, every passed expiry counts.
        return expiry != Long.MAX_VALUE && expiry < time
            && (cacheMap.getTimeoutCheck() == null || cacheMap.getTimeoutCheck().test( this ));
    }

    /**
     * Check if this entry can time out before the current time.<br>
     * Same as: {@code this.isExpiredBefore( System.currentTimeMillis() )}.
     *
     * @return <code>true</code> if this entry can time out before the current time.
     */
    public boolean isExpired()
    {
        return expiry != Long.MAX_VALUE && expiry < System.currentTimeMillis()
            && (cacheMap.getTimeoutCheck() == null || cacheMap.getTimeoutCheck().test( this ));
    }

    /**
     * Set the timeout of this entry for an absolute time.
     * 
     * @param seconds timeout in seconds - if a cache entry isn't accessed for this time then the entry can be
     *                swapped out. This value can be ignored if the owner has no swapping activated or has deactivated
     *                the timeout at all!<br>
     *                The timeout start at the last set of the value, after creating or re-swapping of the value.
     */
    public void setTimeout( int seconds )
    {
        // Unlike touch, this can turn a permanent entry into a timed one and back.
        if( seconds <= 0 )
        {
            expiry = Long.MAX_VALUE;
        }
        else
        {
            expiry = System.currentTimeMillis() + seconds * 1000L;
        }
    }

    /**
     * Set the timeout of this entry for a relative time from the current time.<br>
     * If the entry timed out then nothing happened!<br>
     * <b>Hint:</b> Use {@link #setTimeout(int)} to enforce setting it to permanent once the entry is permanent!
     *
     * @param seconds timeout in seconds - if a cache entry isn't accessed for this time then the entry can be
     *                swapped out. This value can be ignored if the owner has no swapping activated or has deactivated
     *                the timeout at all!<br>
     *                The timeout start at the last set of the value, after creating or re-swapping of the value.
     * @return <code>true</code> if this entry can time out before the current time!
     */
    public boolean touch( int seconds )
    {
        // A permanent entry is never changed here, so touch cannot give it a timeout.
        if( expiry == Long.MAX_VALUE )
        {
            // do not touch a permanent entry
            return false;
        }
        long current = System.currentTimeMillis();
        // An expired entry keeps its old expiry and reports true, so the caller can act on it. If
        // the timeout check rejects the expiry, the entry is extended instead.
        if( expiry < current
            && (cacheMap.getTimeoutCheck() == null || cacheMap.getTimeoutCheck().test( this )) )
        {
            return true;
        }
        // A seconds value of zero or less here does not make the entry permanent; it sets an
        // expiry at or before now.
        expiry = current + seconds * 1000L;
        return false;
    }

    /**
     * The timeout of this entry in the format of {@link System#currentTimeMillis()} time.
     *
     * @return The timeout of this entry in the format of {@link System#currentTimeMillis()} time.
     */
    @Override
    public long timeout()
    {
        return expiry;
    }

    @Nonnull
    CacheStrategy getStrategy()
    {
        return cacheMap.getStrategy();
    }

    /**
     * Get the owner of this entry.
     * 
     * @return the cacheMap of this entry.
     */
    CacheMap<K, V> getCacheMap()
    {
        return cacheMap;
    }

    /**
     * Removes this entry from the list and links its neighbours together.
     *
     * @return <code>false</code> if this entry was not in a list
     */
    boolean unlink()
    {
        // Self-links are the marker for "not in a list".
        if( next == this && prev == this )
        {
            // not in the list
            return false;
        }
        // unlink this entry
        prev.next = next;
        next.prev = prev;
        // prepare for readd the entry
        next = this;
        prev = this;
        // Cleared so isBefore cannot match a neighbour from the old position.
        before = null;
        return true;
    }

    /**
     * Check if this entry was linked directly before another entry.
     *
     * @param mark an other entry of the same list
     * @return <code>true</code> if this entry was linked before the other entry
     */
    boolean isBefore( CacheEntry<K, V> mark )
    {
        return before == mark;
    }

    /**
     * Add the entry before another entry.
     * 
     * @param entry the entry where this entry must be on the next place.
     * @throws IllegalStateException if this entry is already in a list.
     */
    void linkBefore( CacheEntry<K, V> entry ) throws IllegalStateException
    {
        if( next != this && prev != this )
        {
            throw new IllegalStateException( "Duplicate addBefore" );
        }
        // link to the neighbours
        before = entry;
        next = entry;
        // entry.prev must be read before the neighbours are rewired; this entry then sits between
        // that entry and entry.
        prev = entry.prev;
        // let the neighbours point to this entry
        prev.next = this;
        next.prev = this;
    }

    CacheEntry<K, V> getNext()
    {
        return next;
    }

    @Override
    public int hashCode()
    {
        // Hashes by key only.
        return key.hashCode();
    }

}
