package com.inet.logging;

import javax.annotation.Nonnull;

/**
 * Receives the events of the loggers, registered with {@link LogManager#addLoggingAppender(LoggingAppender)}.
 */
public interface LoggingAppender {

    /**
     * Append the event to the output of this appender.
     *
     * @param event the event to append
     */
    void append( @Nonnull LoggingEvent event );
}
