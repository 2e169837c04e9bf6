package com.inet.persistence;

import com.inet.logging.EventLog.EventData;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Stores the events of one {@link com.inet.logging.EventLog}.
 */
public interface EventLogPersistence
{

    /**
     * Append an event.
     *
     * @param data the event
     * @throws IOException if writing fails
     */
    void write( @Nonnull EventData data ) throws IOException;

    /**
     * Close the storage. A later write opens it again.
     *
     * @throws IOException if closing fails
     */
    void close() throws IOException;
}
