package com.inet.thread.job.manager;

import com.inet.cache.internal.MemoryObserver;

import java.util.concurrent.ForkJoinPool;

/**
 * Monitors the memory of the AS. This allows to react on low memory.
 *
 */
public class MemoryMonitor {

    /**
     * Threshold free memory below which we throttle jobs
     */
    public static final long lowThresholdMb = (int)(maxMemoryMb()*0.13);

    /**
     * LOW while available memory is below lowThresholdMb, which is 13% of max: with 4096 MB max
     * the threshold is 532 MB.
     */
    public enum MemoryLevel {
        LOW,
        GOOD
    }

    private MemoryLevel level;
    private long levelChangedAt = 0;
    private MemoryListener2 observer;

    public MemoryMonitor(MemoryListener2 observer) {
        this.observer = observer;
        level = computeLevel();
        // Nothing references the sentinel, so it is collectable at once, and its finalizer runs
        // the first check after a collection.
        new GcSentinel();
    }

    /**
     * Unreferenced object whose finalization checks the memory; it recreates itself so every collection triggers a
     * new check.
     */
    private class GcSentinel {

        @Override
        protected void finalize() throws Throwable {
            // Runs the check off the finalizer thread; the finally recreates the sentinel, so a
            // throwing observer does not end monitoring.
            ForkJoinPool.commonPool().execute(() -> {
                try {
                    updateLevel();
                    switch (getLevel()) {
                        case LOW:
                            observer.onLowMemory();
                            break;
                        case GOOD:
                            observer.onGoodMemory();
                            break;
                    }
                } finally {
                    new GcSentinel();
                }
            });
        }

    }

    private void updateLevel() {
        MemoryLevel level = computeLevel();
        if (this.level != level) {
            // The timestamp moves only on a real change, which opens the LOW window in getLevel.
            levelChangedAt = System.currentTimeMillis();
            this.level = level;
        }
    }

    private MemoryLevel computeLevel() {
        if (availableMemoryMb() < lowThresholdMb) {
            return MemoryLevel.LOW;
        } else {
            return MemoryLevel.GOOD;
        }
    }

    /**
     * get the available memory in mb.
     *
     * @return available memory
     */
    public long availableMemoryMb() {
        Runtime r = Runtime.getRuntime();

        long max = r.maxMemory();
        // Reclaimable memory counts as free: with max 4096 MB, 3000 MB used and 1000 MB
        // reclaimable, 2096 MB are available.
        long couldbeFreed = observer.getReclaimableMemory();

        long used = r.totalMemory() - r.freeMemory();

        long reallyUsed = used - couldbeFreed;

        if (JobManager.LOGGER.isDebug()) {
            JobManager.LOGGER.debug(String.format("Observer: used=%d (%d %%), really used(VM)=%d, could be freed = %d", reallyUsed / 1024 / 1024, reallyUsed * 100 / max,
                used / 1024 / 1024, couldbeFreed / 1024 / 1024));
        }
        return ((max - reallyUsed) / 1024 / 1024);
    }

    public long getMaxMemoryMb() {
        return maxMemoryMb();
    }

    public static long maxMemoryMb() {
        return MemoryObserver.getMaxMemory() / 1024 / 1024;
    }

    public MemoryLevel getLevel() {
        // levelChangedAt starts at 0, so this window opens only after a real change.
        long timeSinceChanged = System.currentTimeMillis() - levelChangedAt;
        // Report LOW within the first 3 seconds after the level changed
        return timeSinceChanged < 3000 ? MemoryLevel.LOW : level;
    }

}
