package com.inet.logging;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Data object for a log event.
 */
public class LoggingEvent {

    @Nonnull
    private final String module;

    /**
     * Null when no SourceFactory supplied a description.
     */
    private final SourceDescription source;

    @Nonnull
    private final LogLevel level;

    /**
     * May be a Throwable or any other object, and can be null.
     */
    private final Object message;

    /**
     * The LogID of the thread that created the event, not of the thread that writes it.
     */
    @Nonnull
    private final String logID;

    /**
     * May be null; getPrefix returns "" in that case.
     */
    private String prefix;

    /**
     * Construct a new LoggingEvent.
     *
     * @param module
     *            the name of the module to log
     * @param source
     *            the description of the source, can be null
     * @param level
     *            the LogLevel
     * @param prefix
     *            the prefix of the log message
     * @param message
     *            the message the log message
     * @param logID
     *            the id of the request/message that is current active
     */
    LoggingEvent(@Nonnull String module, SourceDescription source, @Nonnull LogLevel level, @Nullable String prefix, Object message,
            @Nonnull String logID) {
        this.module = module;
        this.source = source;
        this.level = level;
        this.prefix = prefix;
        this.message = message;
        this.logID = logID;
    }

    /**
     * Get the used module name.
     *
     * @return the module name that shows the module of this Logger
     */
    @Nonnull
    public String getModule() {
        return this.module;
    }

    /**
     * The description of the source of this event.
     *
     * @return the description of the source, or null if not available
     */
    public SourceDescription getSourceDescription() {
        return this.source;
    }


    @Nonnull
    public LogLevel getLevel() {
        return level;
    }

    @Nonnull
    public String getPrefix() {
        String p = prefix;
        return p == null ? "" : p;
    }

    public Object getMessage() {
        return message;
    }

    @Nonnull
    public String getLogID() {
        return this.logID;
    }

}
