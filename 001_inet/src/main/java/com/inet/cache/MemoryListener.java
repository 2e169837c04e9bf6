package com.inet.cache;

/**
 * Listener for changes of the memory state, see {@link CacheManager#addMemoryListener(MemoryListener)}.
 */
public interface MemoryListener {

    /**
     * Called if the used memory is above the low memory threshold.
     *
     * @param excess the number of bytes above the low memory threshold
     */
    void onLowMemory( long excess );

    /**
     * Called if the used memory is below the good memory threshold again.
     */
    void onGoodMemory();
}
