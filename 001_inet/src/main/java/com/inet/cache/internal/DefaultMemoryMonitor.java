/*
 * Watches heap use against a maximum and two thresholds, each a fraction of that maximum, and
 * tells memory listeners when memory is low or good. A chain of finalizable sentinels makes a
 * garbage collection that reclaims a sentinel call MemoryObserver.notifyListeners.
 * triggerGcIfNeeded, forceGc and reclaimMemory push collections while the heap is above the low
 * threshold. Both thresholds are 0 until setPercentageThresholds is called, and every check
 * depends on them. acquire and release count running caches; the GC triggers do nothing at a count
 * of 0, and release also wakes a thread waiting in forceGc.
 */
package com.inet.cache.internal;

import com.inet.cache.MemoryListener;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

/**
 * Memory monitoring for dynamic caches.
 */
public class DefaultMemoryMonitor implements MemoryMonitor
{

    /**
     * Sentinel used for detecting finalization.
     */
    private class GcSentinel
    {
        /**
         * Runs after a collection finds this sentinel unreachable. Adding a fresh sentinel and
         * dropping the oldest keeps the deque at ten and leaves one unreachable sentinel for the
         * next collection, so the chain keeps going; listeners then get the current free memory.
         */
        @Override
        protected void finalize()
        {
            sentinels.addLast( new GcSentinel() );
            sentinels.removeFirst();
            MemoryObserver.notifyListeners( MemoryObserver.freeMemory() );
        }
    }

    /**
     * Holds 0 until getMaxMemory stores the computed maximum; the constructor calls it once, so
     * later reads return the cached value.
     */
    private long cachedMaxMemory;

    /**
     * This threshold and the good one below are fractions of cachedMaxMemory, and both are 0 until
     * setPercentageThresholds sets them.
     */
    private double lowMemoryThreshold;

    private double goodMemoryThreshold;

    /**
     * Counts acquire calls minus release calls; the GC triggers return at once when it is 0 or
     * less.
     */
    private final AtomicInteger listenerCount = new AtomicInteger();

    private volatile boolean lowMemoryState;

    /** Sentinels used to track GC. */
    private ArrayDeque<GcSentinel> sentinels = new ArrayDeque<>();

    /**
     * After the filtering in the constructor this holds only heap pools, whose post-collection
     * usage triggerGcIfNeeded sums.
     */
    private final List<MemoryPoolMXBean> memoryPools;

    /**
     * Makes sure only one thread at a time runs System.gc through this monitor; any other caller
     * skips the call instead of blocking.
     */
    private final AtomicBoolean gcScheduled = new AtomicBoolean();

    /**
     * Keeps at most one runFinalization thread running at a time.
     */
    private final AtomicBoolean finalizationScheduled = new AtomicBoolean();

    /**
     * Create a memory monitor on different systems.
     */
    DefaultMemoryMonitor()
    {
        memoryPools = ManagementFactory.getMemoryPoolMXBeans();
        // keep only the heap pools
        for( Iterator<MemoryPoolMXBean> it = memoryPools.iterator(); it.hasNext(); )
        {
            if( it.next().getType() != MemoryType.HEAP )
            {
                it.remove();
            }
        }
        // Fills cachedMaxMemory before any threshold arithmetic reads it.
        getMaxMemory();
        // Ten sentinels stay reachable in the deque; the extra one created below is left
        // unreferenced, so the first collection finalizes it and starts the chain.
        for( int i = 0; i < 10; i++ )
        {
            sentinels.addLast( new GcSentinel() );
        }
        new GcSentinel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getMaxMemory()
    {
        if( cachedMaxMemory > 0 )
        {
            return cachedMaxMemory;
        }
        long memoryMax = Runtime.getRuntime().maxMemory();
        // Long.MAX_VALUE means the heap has no limit, so the estimate becomes the current heap
        // plus the system's free physical memory. On a 32-bit JVM it is capped at 1424 * 1048576 =
        // 1,493,172,224 bytes.
        if( memoryMax == Long.MAX_VALUE )
        {
            memoryMax = Runtime.getRuntime().totalMemory()
                + ((OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean()).getFreeMemorySize();
            // limit for a 32 bit JVM
            if( memoryMax > 1424 * 1048576L && "32".equals( System.getProperty( "sun.arch.data.model" ) ) )
            {
                memoryMax = 1424 * 1048576L;
            }
        }
        cachedMaxMemory = memoryMax;
        return memoryMax;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getMemoryAboveGood()
    {
        Runtime runtime = Runtime.getRuntime();
        // A positive result is the number of bytes used above the good threshold; for example max
        // 1000 MB, threshold 0.6 and 700 MB used give 100 MB.
        return runtime.totalMemory() - runtime.freeMemory() - (long)(cachedMaxMemory * goodMemoryThreshold);
    }

    /**
     * Works like getMemoryAboveGood but against the low threshold; callers treat 0 or less as no
     * pressure.
     */
    public long getMemoryAboveLow()
    {
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory() - (long)(cachedMaxMemory * lowMemoryThreshold);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long reclaimMemory()
    {
        long used = getMemoryAboveLow();
        if( used > 0 )
        {
            // Asks for a block as large as the room above the low threshold, for example 200 MB
            // for max 1000 MB and low 0.8, capped at Integer.MAX_VALUE bytes, so the JVM must
            // collect to satisfy it.
            used = (long)(cachedMaxMemory * (1.0 - lowMemoryThreshold));
            try
            {
                byte[] data = new byte[(int)Math.min( used, Integer.MAX_VALUE )];
                // read from the block so that the allocation is used
                used = data[0];
            }
            catch( OutOfMemoryError exc )
            {
                // ignore the low memory now
            }
            // A successful allocation sets used to 0, because a new array's first element is 0,
            // and 0 is returned. After an OutOfMemoryError used is still positive, so a full GC
            // runs unless one is already running, and the remaining excess over the low threshold
            // is returned.
            if( used > 0 )
            {
                if( gcScheduled.compareAndSet( false, true ) )
                {
                    MemoryObserver.logger.warn( "There was a low memory, try a full gc" );
                    System.gc();
                    gcScheduled.set( false );
                }
                used = getMemoryAboveLow();
            }
        }
        return used;
    }

    /**
     * Notifies listeners when any state changes between full and empty based on percentages. Thrown exceptions from
     * listeners are logged.
     *
     * @param listeners     the listerers to inform about current memory state changes.
     * @param memoryToEntry A minimal require memory block. A negative number only informs about good memory.
     */
    @Override
    public void fireMemoryEvents( @Nullable List<MemoryListener> listeners, long memoryToEntry )
    {
        if( listeners == null )
        {
            return;
        }
        boolean lowmem;
        long excess;
        // A negative memoryToEntry skips any measurement, takes the good-memory path and passes
        // memoryToEntry on as excess; it returns early while lowMemoryState is true.
        if( memoryToEntry < 0 )
        {
            if( this.lowMemoryState )
            {
                return;
            }
            lowmem = false;
            excess = memoryToEntry;
        }
        else
        {
            // Used memory is capped at the good mark plus memoryToEntry. For max 1000 MB, good
            // 0.7, low 0.9 and entry 300 MB: 950 MB used gives excess 50 and onLowMemory(50); 800
            // MB gives excess -100 but stays above 700, so no event fires; 600 MB takes the good
            // branch.
            long memoryToFree = (long)(cachedMaxMemory * goodMemoryThreshold);
            Runtime runtime = Runtime.getRuntime();
            long usedMemory = Math.min( runtime.totalMemory() - runtime.freeMemory(), memoryToFree + memoryToEntry );
            excess = usedMemory - (long)(cachedMaxMemory * lowMemoryThreshold);
            if( excess > 0 )
            {
                lowmem = true;
            }
            else if( usedMemory > memoryToFree )
            {
                return;
            }
            else
            {
                lowmem = false;
                if( this.lowMemoryState )
                {
                    return;
                }
            }
        }
        this.lowMemoryState = lowmem == false;
        // An exception from one listener is logged and does not stop the others from being called.
        for( MemoryListener listener : listeners )
        {
            try
            {
                if( lowmem )
                {
                    listener.onLowMemory( excess );
                }
                else
                {
                    listener.onGoodMemory();
                }
            }
            catch( Throwable ex )
            {
                MemoryObserver.logger.error( "error with fireMemoryEvents", ex );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void triggerGcIfNeeded()
    {
        // Does nothing when no cache is running or when the heap is at or below the low threshold.
        if( listenerCount.get() <= 0 || getMemoryAboveLow() <= 0 )
        {
            return;
        }
        // Adds up each heap pool's usage measured after its last collection; a pool that reports
        // nothing or a non-positive value adds nothing.
        long used = 0;
        for( MemoryPoolMXBean pool : memoryPools )
        {
            MemoryUsage memUsage = pool.getCollectionUsage();
            if( memUsage != null )
            {
                long poolUsed = memUsage.getUsed();
                if( poolUsed > 0 )
                {
                    used += poolUsed;
                }
            }
        }
        // When nothing was measured, or the heap after the last collection is still at or over the
        // good threshold, the caller blocks in forceGc. Otherwise a background thread runs one
        // System.gc, unless one is already scheduled.
        if( used <= 0 || used >= getMaxMemory() * goodMemoryThreshold )
        {
            forceGc();
        }
        else if( gcScheduled.compareAndSet( false, true ) )
        {
            Thread gcThread = new Thread( () -> {
                System.gc();
                gcScheduled.set( false );
            }, "Trigger GC" );
            gcThread.start();
        }
    }

    /**
     * Runs up to five rounds. Each round runs a GC, stops once no cache is running or the heap is
     * at or below the low threshold, and otherwise starts a daemon runFinalization thread and
     * waits. With a wait of up to 2 seconds per round, the caller can block about 10 seconds plus
     * GC time; release ends a wait early. An interrupt is rethrown as a RuntimeException.
     */
    private void forceGc()
    {
        for( int i = 0; i < 5; ++i )
        {
            if( gcScheduled.compareAndSet( false, true ) )
            {
                System.gc();
                gcScheduled.set( false );
            }
            if( listenerCount.get() <= 0 || getMemoryAboveLow() <= 0 )
            {
                break;
            }
            if( finalizationScheduled.compareAndSet( false, true ) )
            {
                Thread finalizeThread = new Thread( () -> {
                    System.runFinalization();
                    finalizationScheduled.set( false );
                }, "runFinalization waiter" );
                finalizeThread.setDaemon( true );
                finalizeThread.start();
            }
            synchronized( this )
            {
                try
                {
                    // wait for a release or the timeout
                    wait( 2000 );
                }
                catch( InterruptedException exc )
                {
                    throw new RuntimeException( exc );
                }
            }
        }
    }

    /**
     * Signal this monitor that a cache is running.
     */
    @Override
    public void acquire()
    {
        this.listenerCount.incrementAndGet();
    }

    /**
     * Signal this monitor that a cache was stopped and wake up waiting threads.
     */
    @Override
    public void release()
    {
        // The decrement and notifyAll share this monitor's lock, so a thread waiting in forceGc
        // wakes up and re-checks listenerCount.
        synchronized( this )
        {
            this.listenerCount.decrementAndGet();
            notifyAll();
        }
    }

    /**
     * Both values are fractions of the maximum memory; for example, 0.7 and 0.9 of a 1000 MB
     * maximum are 700 MB and 900 MB.
     */
    @Override
    public void setPercentageThresholds( double goodMemoryThreshold, double lowMemoryThreshold )
    {
        this.goodMemoryThreshold = goodMemoryThreshold;
        this.lowMemoryThreshold = lowMemoryThreshold;
    }

}
