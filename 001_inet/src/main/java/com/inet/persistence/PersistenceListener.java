package com.inet.persistence;

import javax.annotation.Nonnull;

/**
 * Receives the events that other server nodes send with {@link Persistence#sendEvent(Object)}.
 *
 * @param <E> the type of the events
 */
public interface PersistenceListener<E>
{

    /**
     * An event of another node was received.
     * @param event the event
     */
    void eventReceived( @Nonnull E event );
}
