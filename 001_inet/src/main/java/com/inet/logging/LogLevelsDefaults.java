/*
 * Map from logger name to level whose get answers ERROR for any name without an entry.
 */
package com.inet.logging;

import java.util.HashMap;

/**
 * The configured log levels per logger name, saved as JSON map. A logger without a configured level has the level
 * {@link Logger#ERROR}.
 */
public class LogLevelsDefaults extends HashMap<String, Integer> {

    /**
     * Get the log level of the logger.
     *
     * @param name the name of the logger
     * @return the configured level or the default level, never null
     */
    @Override
    public Integer get( Object name ) {
        // Only get falls back to ERROR; containsKey still reports just the configured names.
        return getOrDefault( name, Logger.ERROR );
    }
}
