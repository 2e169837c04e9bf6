package com.inet.cache.shutdown;

import javax.annotation.Nonnull;

/**
 * A class that is called on shutdown to finalize the instance.
 *
 * The class must add it self to the {@link ShutdownManager} during construction and
 * remove it via {@link ShutdownManager#remove( 	ShutdownFinalizer)} if the instance
 * is no longer required.
 *
 */
public interface ShutdownFinalizer extends Comparable<ShutdownFinalizer>
{

    /**
     * Called on shutdown to finish the instances data.
     */
    void onShutdown();

    /**
     * The order in which the {@link #onShutdown()} is called. Default is `0`.
     *
     * @return The order.
     */
    default int order()
    {
        return 0;
    }

    @Override
    default int compareTo( @Nonnull ShutdownFinalizer o )
    {
        // Ascending by order(), so lower values run first. Equal orders compare as 0 and then run
        // in the hash map's iteration order, which is not fixed.
        return Integer.compare( order(), o.order() );
    }
}
