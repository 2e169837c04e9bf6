package com.inet.logging;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A registry for core loggers. The "Config" logger is registered by default.
 */
public class CoreLoggers {

    /**
     * The core loggers.
     */
    public static final Set<String> CORE_LOGGERS = Collections.newSetFromMap(new ConcurrentHashMap<>());

    static {
        // start of config logging
        LogManager.getConfigLogger();

        addLoggers("Config");
    }

    /**
     * Register core loggers and refresh the loggers if the set has changed.
     *
     * @param loggers the module names of the core loggers
     */
    public static void addLoggers(String... loggers) {
        // addAll is true only if at least one name was new, so repeated names do not trigger a
        // refresh.
        if (CORE_LOGGERS.addAll(Arrays.asList(loggers))) {
            ConfigLevelLogger.refreshAll();
        }
    }
}
