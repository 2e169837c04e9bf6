package com.inet.logging;

import javax.annotation.Nullable;

/**
 * Supplies the description of the source of a log event, registered with {@link LogManager#addSourceFactory(SourceFactory)}.
 */
public interface SourceFactory {

    /**
     * Get the description of the source for the current log call.
     *
     * @return the description, or null if this factory does not know the source
     */
    @Nullable
    SourceDescription getSourceDescription();
}
