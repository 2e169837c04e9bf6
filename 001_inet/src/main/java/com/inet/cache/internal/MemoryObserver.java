package com.inet.cache.internal;

import com.inet.cache.MemoryListener;
import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.thread.ThreadUtils;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

/**
 * Spy memory and on low memory sites it will swap out objects from waste baskets.
 */
public class MemoryObserver {

    /**
     * Logger.
     */
    static final Logger logger = LogManager.getLogger( "Cache" );
    
    /**
     * Number of entries linked into the four lists. It changes only under lock but is read without
     * it by getEntryCount, getMemorySize and the writer threads.
     */
    static private int entryCount; 

    /**
     * A double linked list contains objects with frequent access. Objects at the end of the list are more used, objects
     * at the beginning of the list can be swapped out first.
     */
    @SuppressWarnings( "rawtypes")
    private static final CacheEntry frequentlyChangedEntries = new CacheEntry();

    /**
     * A double linked list contains objects with normal access. Objects at the end of the list are more used, objects
     * at the beginning of the list can be swapped out first.
     */
    @SuppressWarnings( "rawtypes")
    private static final CacheEntry normalEntries = new CacheEntry();

    /**
     * A double linked list contains objects with overflow cache.
     */
    @SuppressWarnings( "rawtypes")
    private static final CacheEntry overflowEntries  = new CacheEntry();

    /**
     * A double linked list contains objects with rarely access. Objects at the end of the list are more used, objects
     * at the beginning of the list can be swapped out first.
     */
    @SuppressWarnings( "rawtypes")
    private static final CacheEntry rarelyUsedEntries = new CacheEntry();

    /**
     * Lock for lists.
     */
    private static final MemoryObserver lock = new MemoryObserver();
    
    /**
     * A counter for changes in normal or rarey entries, the old entry can be left.
     * The old entry will be separated if swaping is done.
     */
    private static volatile int changeCount;

    /**
     * After the writer thread has worked, the min timeout is stored.
     */
    private static long nextCheckTime;

    /**
     * Acquired around every swap pass and around AbstractMap.finalize closing a factory, so these
     * never overlap.
     */
    static MemoryMonitor memoryMonitor = new DefaultMemoryMonitor();
    
    /** The lower boundary of the region considered to have ideal memory levels */
    public static final double GOOD_MEMEORY_THRESHOLD = 0.70;
    
    /** The upper boundary of the good memory region 
     * <p>
     * Warning: if it turns out that low memory exhaust memory there are three options:
     * 1. increase the amount of memory allocated to the JVM
     * 2. decrease this threshold
     * 3. increase the rate at which CacheEntries are evicted.
     */
    public static final double LOW_MEMEORY_THRESHOLD;
    
    static {
        long maxMemory = memoryMonitor.getMaxMemory();
        //It takes this many megabytes to trigger low memory warning
        double memoryUntilLowMemoryWarning = 256 * 1024 * 1024; 
        // This is the fraction of max memory at which 256 MiB are still left, but never below
        // 0.85. With a 4 GiB max it is (4096-256)/4096 = 0.9375; with 1 GiB it is 0.75, raised to
        // 0.85. A max of 0 divides to -Infinity, which also yields 0.85.
        LOW_MEMEORY_THRESHOLD = Math.max((maxMemory - memoryUntilLowMemoryWarning) / maxMemory, 
                0.85);
        // Set in the static initializer, before any entry is added or any writer starts.
        memoryMonitor.setPercentageThresholds(GOOD_MEMEORY_THRESHOLD, LOW_MEMEORY_THRESHOLD);
    }

    /**
     * The array with two parallel background writer.
     */
    private static Thread[] writerThreads;

    /**
     * Is set, when the observer should stop work.
     */
    private static boolean stopped;

    /**
     * Listeners informed about low or high memory.
     */
    private static List<MemoryListener> memoryListeners;

    /**
     * Only called once, for the static lock instance, so the shutdown hook is registered exactly
     * once per class load.
     */
    private MemoryObserver() {
        ShutdownManager.add( new ShutdownFinalizer() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void onShutdown() {
                stopMemoryObserver();
            }

            /**
             * The memory observer must be shutdown before the caches contained end their work.
             * 
             * @return the order
             */
            @Override
            public int order() {
                return 1000000;
            }
        } );
    }

    /**
     * Return the max memory to be taken from the JVM
     * 
     * @return the max memory in bytes
     */
    public static long getMaxMemory() {
        return memoryMonitor.getMaxMemory();
    }

    /**
     * return jvms free to allocate further memory and to be beneath thresholds.
     * <p>
     * Thus, in the worst case, a GC can happen immediately after this, and 
     * immediately the JVM has this much less memory. To ensure a ideal memory level,
     * use this amount of memory to swap out objects first.
     *
     * @return the number of bytes to give up or 0 or less when the memory is ok.
     */
    static long freeMemory() {
        // Bytes above the good threshold; 0 or less means memory is fine and is returned unchanged
        // without any swapping.
        long freeMemory = memoryMonitor.getMemoryAboveGood();
        if( freeMemory > 0 ) {
            final long swapMemory = freeMemory;
            memoryMonitor.acquire();
            try {
                synchronized( MemoryObserver.lock ) {
                    // With no linked entries nothing can be swapped. The full amount is returned,
                    // so checkMemory reports false.
                    if( getEntryCount() == 0 ) {
                        return swapMemory;
                    }
                    // writerThread will wake up too and call the one swap method only
                    MemoryObserver.lock.notifyAll();
                }
                // free the expired
                freeMemory -= evictExpired( rarelyUsedEntries );
                // The evicted sizes are summed by pool tasks that may not have run yet on this
                // thread, so these subtractions can undercount what will actually be freed.
                freeMemory -= evictExpired( normalEntries );
                freeMemory -= evictExpired( frequentlyChangedEntries );

                // free the rarely used
                freeMemory = swapOut( rarelyUsedEntries, freeMemory, null, false );

                // free the normal used
                if( freeMemory > 0 ) {
                    // The lists are drained from least to most valuable: rarely used, then
                    // overflow, then normal, then frequently changed. Each later list is touched
                    // only if the earlier ones freed too little.
                    freeMemory = swapOut( overflowEntries, freeMemory, null, false );
                }
                if( freeMemory > 0 ) {
                    freeMemory = swapOut( normalEntries, freeMemory, null, false );
                }

                // free often changed dates
                if( freeMemory > 0 ) {
                    freeMemory = swapOut( frequentlyChangedEntries, freeMemory, null, false );
                }
                // Equal values mean nothing at all was freed. Only then are memory-only frequently
                // changed entries dropped, subject to the map's timeout check.
                if( swapMemory == freeMemory ) {
                    // Low memory situation without swap out, try to reclaim/clear memory
                    if( memoryMonitor.reclaimMemory() > 0 ) {
                        long reclaimedMemory = memoryMonitor.getMemoryAboveGood() ;
                        // From here on, freeMemory is measured against the amount above good after
                        // reclaiming, not against the original request.
                        freeMemory = swapOut( frequentlyChangedEntries, reclaimedMemory, null, true );
                        logger.warn( "There was a low memory situation and possibly some jobs were canceled. "
                                + "Memory threshold before: " + reclaimedMemory
                                + " Memory threshold: " + freeMemory );
                    }
                }
            } finally {
                memoryMonitor.release();
            }
        }
        // A negative value means more was freed than needed.
        return freeMemory;
    }

    /**
     * Clean up the outdated data. Entries being timed out can be removed from swapping because they
     * will not be used anymore.
     *
     * @param cacheEntries list or objects
     * @return the number of byte which was taken from memory
     */
    @SuppressWarnings( { "rawtypes" } )
    private static long evictExpired( CacheEntry cacheEntries ) {
        // One timestamp for the whole pass, so every entry is judged against the same instant.
        final long currentTime = System.currentTimeMillis();
        // Atomic because the eviction tasks add their sizes from pool threads.
        final AtomicLong total = new AtomicLong();
        synchronized( lock ) {
            CacheEntry<?, ?> entry = cacheEntries.getNext();
            while( entry != cacheEntries ) {
                // The next link is captured before remove(), because unlinking makes an entry
                // point to itself.
                CacheEntry<?, ?> nextEntry = entry.getNext();
                if( entry.isExpiredBefore( currentTime ) ) {
                    // Remove this entry, prevent others working on it
                    remove( entry );
                    
                    // request the remove
                    final CacheEntry expired = entry;
                    // expire runs on pool threads, so this loop does not wait for each map's
                    // expiry while it holds lock.
                    evictionPool.execute( () -> {
                        AccessController.doPrivileged( (PrivilegedAction<Void>)() -> {
                            CacheMap cacheMap = expired.getCacheMap();
                            // The size is read before expire, while the entry still holds its
                            // data.
                            total.addAndGet( expired.getMemorySize() );
                            cacheMap.expire( expired );
                            return null;
                        } );
                    } );
                }
                // Check if the entry was removed in the meantime.
                if( nextEntry == entry ) {
                    // A self-linked entry has been unlinked by another thread, and following it
                    // would loop forever.
                    break;
                }
                entry = nextEntry;
            }
        }
        
        //if this is running on the heap cache writer, then
        //we will wait a short while to give the evictionPool
        //a chance to finish what they are doing.
        if(Thread.currentThread() instanceof HeapCacheWriter) {
            // Only writer threads wait, up to 10 seconds, so their total includes the finished
            // evictions. Other callers return at once with a possibly partial total.
            evictionPool.awaitQuiescence( 10, TimeUnit.SECONDS);
        }
        return total.longValue();
    }
    
    /**
     * Up to 10 expirations can run in parallel.
     */
    private static final ForkJoinPool evictionPool = new ForkJoinPool( 10 );

    /**
     * Get the minimal timeout.
     *
     * @param min the min timeout
     * @param cacheEntry of cache entries
     * @return the new minimal timeout
     */
    @SuppressWarnings( "rawtypes" )
    private static long minTimeout( long min, CacheEntry cacheEntry ) {
        CacheEntry<?, ?> entry;
        // check the starting time and take the smalest value
        synchronized( lock ) {
            entry = cacheEntry.getNext();
            while( entry != cacheEntry ) {
                // timeout() is later compared with System.currentTimeMillis(), so it is an
                // absolute time. With no entries the result stays at the value passed in.
                min = Math.min( min, entry.timeout() );
                entry = entry.getNext();
            }
        }
        return min;
    }

    /**
     * Swap out some values.
     *
     * @param <K> the type of keys maintained by SwapFile.
     * @param <V> the type of mapped values.
     * @param entry the head of the list to be processed
     * @param eatSize the number of bytes that must be taken
     * @param cacheEntries a list of cache data that should be written to hard disk if there is space in the entry list
     * @param expiredFirst if memory only entries may be removed
     * @return return the positive or negative number of bytes to be taken from hard disk.
     */
    private static <K, V> long swapOut( CacheEntry<K, V> entry, long eatSize, CacheEntry<K, V> cacheEntries,
            boolean expiredFirst ) {
        // current is the entry being handled, compare is where the scan resumes, and remove is an
        // entry waiting to be expired outside the lock.
        CacheEntry<K, V> current = null;
        CacheEntry<K, V> compare = null;
        CacheEntry<K,V> remove = null;
        while( true ) {
            // Remove an entry when cacheEntries where filled to hard disk or expired cache data removed
            if( remove != null ) {
                CacheMap<K,V> cacheMap = remove.getCacheMap();
                long size = remove.getMemorySize();
                cacheMap.expire( remove );
                eatSize -= size;
                remove = null;
            }
            // The scan returns only once more than requested has been freed; at exactly 0 it keeps
            // going.
            if( eatSize < 0 ) {
                return eatSize;
            }
            synchronized( lock ) {
                // check if there is a comparison entry to start, otherwise take the link of entry
                if( compare == null ) {
                    // This is a start or a situation after removal
                    compare = entry.getNext();
                }
                // Test if the data was removed, in the case, list is empty
                if( compare.getCacheMap() == null || compare == current || compare.getNext() == compare ) {
                    // Data was removed by another thread
                    return eatSize;
                }
                if( !compare.isBefore( entry ) ) {
                    // ignore this list, go to next
                    compare = null;
                    return eatSize;
                }
                current = compare;
                // check if expired, else check if swap file must be created
                if( current.isExpired() ) {
                    // Resume from the successor, because remove() self-links current.
                    compare = current.getNext();
                    remove( current );
                    remove = current;
                    continue;
                }
                CacheMap<K, V> cacheMap = current.getCacheMap();
                // Memory-only maps cannot go to disk. Their entries are skipped, unless
                // expiredFirst is set and the timeout check is absent or accepts the entry.
                if( cacheMap.isMemoryOnly() ) {
                    compare = current.getNext();
                    if( expiredFirst && ( cacheMap.getTimeoutCheck() == null || cacheMap.getTimeoutCheck().test( current ) ) ) {
                        // remove the memory only entry
                        remove( current );
                        remove = current;
                    }
                    continue;
                }
                // this will swap out the cache data to disk
                compare = current.getNext();
                // Unlinked while still under lock, so no other thread picks the same entry while
                // it is written outside the lock.
                remove( current );
            }
            // Checked between entries. -1 is negative, so every caller treats it as done.
            if( stopped ) {
                return -1L;
            }
            try {
                if( cacheEntries == null ) {
                    // With no target list, the data is written to disk now and the bytes it
                    // returns count as freed.
                    eatSize -= current.swapOut();
                } else {
                    // With a target list, the entry is only prepared and then moved to that list.
                    // This happens only if it is still unlinked, and the change count forces
                    // another writer pass.
                    current.prepareSwap();
                    synchronized( lock ) {
                        if( current.getNext() == current ) {
                            current.linkBefore( cacheEntries );
                            changeCount++;
                            entryCount++;
                        }
                    }
                }
            } catch( Throwable t ) {
                // Problem with the cache writer
                if( !stopped ) {
                    // The failing entry stays unlinked and is not retried in this scan.
                    logger.error( t );
                }
            }
        }
    }

    /**
     * Add a new entry to the related list. The related list depends from the lifetime of the cache.
     *
     * @param entry the new entry
     */
    public static void add( CacheEntry<?, ?> entry ) {
        // Called before taking lock, so a triggered collection does not hold up other list users.
        memoryMonitor.triggerGcIfNeeded();
        synchronized( lock ) {
            if( entry.isPermanent() ) {
                // never add permanent values to the list
                return;
            }
            // An entry already linked is moved to the tail instead of being counted twice.
            if( entry.unlink() ) {
                MemoryObserver.entryCount--;
            }
            placeInList( entry );
            changeCount++;
            MemoryObserver.entryCount++;
            // Wake the writers for disk-backed entries, or when this timeout falls before the
            // writer's planned wake-up.
            if( !entry.getCacheMap().isMemoryOnly() || entry.timeout() < nextCheckTime ) {
                // wake up on hard disk cache swap entries, or if memory only with timeout
                lock.notifyAll();
            }
        }
        // Starts the writers on the first add; the call takes lock itself.
        getBackgroundWriter();
    }

    /**
     * Create or return the background writer.
     *
     * @return the background writer threads
     */
    public static @Nonnull Thread[] getBackgroundWriter() {
        if( writerThreads == null ) {
            synchronized( lock ) {
                if( writerThreads == null ) {
                    // Construction of the swap thread only on first access
                    writerThreads = new Thread[2];
                    for( int i = 0; i < writerThreads.length; i++ ) {
                        writerThreads[i] = new HeapCacheWriter( i + 1 );
                        writerThreads[i].start();
                    }
                }
            }
        }
        return writerThreads;
    }

    /**
     * Place the entry in the related list.
     *
     * @param entry the entry
     */
    private static void placeInList( CacheEntry<?, ?> entry ) {
        // Only these three strategies are placed here. overflowEntries is filled only by swapOut.
        switch( entry.getStrategy() ) {
            case FrequentlyChanged:
                entry.linkBefore( frequentlyChangedEntries );
                break;
            case Normal:
                entry.linkBefore( normalEntries );
                break;
            case RarelyUsed:
                entry.linkBefore( rarelyUsedEntries );
                break;
        }
    }

    /**
     * Mark the access to this entry.
     * 
     * @param entry the entry
     */
    public static void markUse( CacheEntry<?, ?> entry ) {
        // Only entries still linked move to the tail. Swapped-out or removed ones stay out, and
        // entryCount is unchanged.
        synchronized( lock ) {
            if( entry.unlink() ) {
                placeInList( entry );
            }
        }
    }

    /**
     * Remove one cache entry from the list.
     * 
     * @param entry the entry
     */
    public static void remove( CacheEntry<?, ?> entry ) {
        synchronized( lock ) {
            // The count drops only when the entry was actually linked, so removing it twice is
            // harmless.
            if( entry.unlink() ) {
                MemoryObserver.entryCount--;
            }
        }
    }

    /**
     * @return the size of the related entries.
     */
    public static int getEntryCount() {
        return MemoryObserver.entryCount;
    }

    /**
     * The main writer thread.
     *
     */
    private static class HeapCacheWriter extends Thread {

        HeapCacheWriter( int counter ) {
            super( "Heap Cache Writer " + counter );
            // Daemon, so the writers never keep the JVM alive.
            setDaemon( true );
            setPriority( Thread.MAX_PRIORITY );
        }

        /* (non-Javadoc)
         * @see java.lang.Thread#run()
         */
        @SuppressWarnings( "javadoc" )
        @Override
        public void run() {
            AccessController.doPrivileged( (PrivilegedAction<Void>)( () -> {
                while( true ) {
                    try {
                        // Snapshot used after the pass to detect entries added meanwhile.
                        int entryCount = MemoryObserver.entryCount;
                        int oldChangeCount;
                        // Loop needed because eventually the write to HDD-cache takes some time and the cache can be
                        // changed in the meantime
                        memoryMonitor.acquire();
                        try {
                            // Repeated until a whole pass sees no list change, since writing to
                            // disk takes time.
                            do {
                                oldChangeCount = changeCount;
                                // try to delete outdated data
                                evictExpired( frequentlyChangedEntries );

                                // try to move rarely used data
                                swapOut( rarelyUsedEntries, Integer.MAX_VALUE, null, false );

                                // check the caching size for hard disk writing
                                swapOut( normalEntries, Integer.MAX_VALUE, overflowEntries , false);
                            } while( oldChangeCount != changeCount );
                        } finally {
                            memoryMonitor.release();
                        }

                        // Called after the monitor is released, so listeners never run inside a
                        // swap pass.
                        notifyListeners( memoryMonitor.getMemoryAboveGood() );

                        // wait for the next trigger item
                        synchronized( lock ) {
                            // Sleep only if nothing changed since the pass; otherwise loop again
                            // at once.
                            if( oldChangeCount == changeCount && MemoryObserver.entryCount == entryCount ) {
                                // check the starting time and take the smalest value
                                long min = minTimeout( Long.MAX_VALUE, frequentlyChangedEntries );
                                min = minTimeout( min, rarelyUsedEntries );
                                min = minTimeout( min, normalEntries );
                                // Recorded for add(). The wait then lasts at least 1000 ms or
                                // until the earliest timeout: one 300 ms away still waits 1000 ms.
                                // notifyAll from add or freeMemory wakes the writer earlier.
                                nextCheckTime = min;
                                // wait limited because the min value is reached anyway
                                lock.wait( Math.max( 1000, min - System.currentTimeMillis() ) );
                            }
                        }
                    } catch( InterruptedException e ) {
                        // Shutdown . .
                        logger.debug( getName() + " terminated" );
                        // An interrupt ends the writer and stops the whole observer.
                        stopMemoryObserver();
                        return null;
                    } catch( OutOfMemoryError e ) {
                        // try to free memory, then continue working
                        System.gc();
                        System.runFinalization();
                        logger.error( "OutOfMemoryError in " + getName(), e );
                    } catch( Throwable t ) {
                        logger.error( t );
                    }
                }
            } ) );
        }
    }

    /**
     * Notify memory listeners about low memory.
     * 
     * @param aboveGood the number of bytes above the good memory threshold
     */
    static void notifyListeners( long aboveGood ) {
        memoryMonitor.fireMemoryEvents(memoryListeners, aboveGood );
    }

    /**
     * This will stop all background writers.
     */
    public static void stopMemoryObserver() {
        // Set first, so running swapOut scans return at their next entry. It is never reset, so
        // writers started later stop swapping at once.
        stopped = true;
        Thread[] writerThreadsLoc;
        synchronized( lock ) {
            // Taken and cleared under lock, so concurrent stop calls do not both stop the same
            // threads and a later getBackgroundWriter starts new ones.
            writerThreadsLoc = writerThreads;
            writerThreads = null;
        }
        if( writerThreadsLoc != null ) {
            for( Thread writer : writerThreadsLoc ) {
                ThreadUtils.stopThread( writer );
            }
        }
    }

    public static long getMemorySize() {
        // Only collect the number of entries present at this time.
        // New added ones may be ignored.
        // This avoid synchronizing issues with the background writer
        CacheEntry<?,?>[] list = new CacheEntry[ MemoryObserver.entryCount];
        synchronized( lock ) {
            int i = collectEntries( frequentlyChangedEntries, list, 0 );
            i = collectEntries( normalEntries, list, i );
            i = collectEntries( rarelyUsedEntries, list, i );
            i = collectEntries( overflowEntries, list, i );
        }
        long size = 0;
        int len = list.length;
        for( int i = 0; i < len; i++ ) {
            CacheEntry<?, ?> entry = list[i];
            if( entry != null ) {
                // Sizes are read outside lock; unused slots stay null when entries were removed
                // after the count was read.
                size += entry.getMemorySize();
                // make garbage collection better
                list[i] = null;
            }
        }
        return size;
    }

    private static int collectEntries( CacheEntry<?, ?> cacheEntries, CacheEntry<?, ?>[] list, int i ) {
        int length = list.length;
        CacheEntry<?, ?> e = cacheEntries.getNext();
        while( e != cacheEntries && i < length ) {
            CacheEntry<?, ?> next = e.getNext();
            // Stop at an entry unlinked while walking; collection is also capped at the array
            // length.
            if( next == e ) {
                break;
            }
            list[i++] = e;
            e = next;
        }
        return i;
    }

    /**
     * Test the memory and swap memory to harddisk if there is enough space.
     * 
     * @return true, when the memory is below the threshold afterwards
     */
    public static boolean checkMemory() {
        // True when freeMemory is 0 or less. For example, 1 MiB above good with 3 MiB swapped
        // returns -2 MiB, which is true.
        return freeMemory() <= 0;
    }

    /**
     * Add a listener. When the memory state changes the appropriate functions will be called.
     * 
     * @param listener to add
     */
    public static void addMemoryListener( MemoryListener listener ) {
        synchronized( lock ) {
            if( memoryListeners == null ) {
                // Created on the first add; until then, null is passed to fireMemoryEvents.
                // Copy-on-write lets listeners be added while events iterate.
                memoryListeners = new CopyOnWriteArrayList<>();
            }
            memoryListeners.add( listener );
        }
    }

    /**
     * Enable users to set their own thresholds(for applications with modest memory requirements or that are running 
     * on very high end servers)
     * @param goodMemory the lower threshold for entering good memory levels 
     * @param lowMemory the upper threhold for entering low memory levels
     */
    public static void setPercentageThresholds( double goodMemory, double lowMemory ) {
        // Replaces the thresholds set in the static initializer.
        memoryMonitor.setPercentageThresholds( goodMemory, lowMemory );
    }
}
