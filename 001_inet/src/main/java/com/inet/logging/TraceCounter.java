/*
 * Keeps per-minute counts of logged traces, keyed by module and message text. The whole map is
 * cleared when a period ends, so the window is fixed rather than sliding.
 */
package com.inet.logging;

import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * Counts the logged stack traces to avoid too many repeated traces. The same throwable of the same module is traced at most
 * {@link #MAX_TRACES} times per minute; after that only its short form is written.
 */
public class TraceCounter {

    /** Number of traces of the same throwable per period. */
    private static final int    MAX_TRACES = 10;

    /** Length of a period in milliseconds. */
    private static final long   PERIOD     = 60000;

    private final HashMap<String, Integer> counts = new HashMap<>();

    /**
     * Starts at 0, so the first call always begins a new period.
     */
    private long                periodStart;

    /**
     * Count the trace of the event and check whether the limit is exceeded.
     *
     * @param event the event with a throwable as message
     * @return true if the stack trace should not be written
     */
    public synchronized boolean traceLimitExceeded( @Nonnull LoggingEvent event ) {
        long now = System.currentTimeMillis();
        if( now - periodStart > PERIOD ) {
            counts.clear();
            periodStart = now;
        }
        // The key uses the message's string form, so throwables with equal text in one module
        // share a count. merge returns the new count, so the eleventh trace in a period is the
        // first one reported as exceeded.
        return counts.merge( event.getModule() + ':' + event.getMessage(), 1, Integer::sum ) > MAX_TRACES;
    }
}
