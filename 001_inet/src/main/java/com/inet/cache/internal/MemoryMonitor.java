package com.inet.cache.internal;

import com.inet.cache.MemoryListener;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Watches the memory of the JVM for the caches.
 */
public interface MemoryMonitor {

    /**
     * Return the max memory that the JVM can use.
     *
     * @return the max memory in bytes
     */
    long getMaxMemory();

    /**
     * Return the number of used bytes above the good memory threshold.
     *
     * @return the bytes above the threshold, 0 or less if the memory is good
     */
    long getMemoryAboveGood();

    /**
     * Try to reclaim memory in a low memory situation.
     *
     * @return the number of bytes that are still above the low memory threshold
     */
    long reclaimMemory();

    /**
     * Inform the listeners about a change of the memory state.
     *
     * @param listeners the listeners, can be null
     * @param memoryToEntry a minimal required memory block; a negative number only informs about good memory
     */
    void fireMemoryEvents( @Nullable List<MemoryListener> listeners, long memoryToEntry );

    /**
     * Trigger a garbage collection if the memory is low.
     */
    void triggerGcIfNeeded();

    /**
     * Signal this monitor that a cache is running.
     */
    void acquire();

    /**
     * Signal this monitor that a cache was stopped.
     */
    void release();

    /**
     * Set the thresholds as fractions of the max memory.
     *
     * @param goodMemoryThreshold the upper threshold of good memory
     * @param lowMemoryThreshold the lower threshold of low memory
     */
    void setPercentageThresholds( double goodMemoryThreshold, double lowMemoryThreshold );
}
