package com.inet.logging;

import javax.annotation.Nonnull;

/**
 * A Queue for logger events.
 */
class EventQueue2 {

    /**
     * Fixed ring buffer; a null slot means free, so null events cannot be queued.
     */
    private static final int LOG_EVENT_QUEUE_MAX_SIZE = 500;

    private static final LoggingEvent[] events = new LoggingEvent[LOG_EVENT_QUEUE_MAX_SIZE];

    private static int putIndex;

    private static int takeIndex;

    /**
     * Add a new LoggingEvent into the EventQueue.
     *
     * @param event the event
     */
    static void put( LoggingEvent event )
    {
        synchronized( events )
        {
            // A non-null slot at putIndex means the queue is full, so the producer waits for take.
            while( events[putIndex] != null )
            {
                try
                {
                    events.wait();
                }
                catch( InterruptedException e )
                {
                    // Catching the interrupt clears the thread's interrupt status, and the event
                    // is dropped.
                    System.out.println( e );
                    return;
                }
            }
            events[putIndex] = event;
            if( ++putIndex >= events.length )
            {
                putIndex = 0;
            }
            // Producers and the consumer wait on the same monitor, and each put or take wakes one
            // waiter.
            events.notify();
        }
    }

    /**
     * Get the next event or wait until a event was added.
     *
     * @return the event
     * @throws InterruptedException if the thread was interrupted
     */
    static @Nonnull
    LoggingEvent take() throws InterruptedException
    {
        synchronized( events )
        {
            LoggingEvent value = events[takeIndex];
            while( value == null )
            {
                events.wait();
                value = events[takeIndex];
            }
            events[takeIndex] = null;
            if( ++takeIndex >= events.length )
            {
                takeIndex = 0;
            }
            events.notify();
            return value;
        }
    }

    /**
     * Check if the event queue is empty.
     *
     * @return <code>true</code> if empty
     */
    static boolean isEmpty()
    {
        synchronized( events )
        {
            // Empty exactly when the next slot to take is free.
            return events[takeIndex] == null;
        }
    }
}
