package com.inet.logging;

/**
 * Log level enum which is added as log method param rather than all the different methods for each log level.
 *
 */
public enum LogLevel {
    /** Log level STATUS */
    STATUS("STATUS", 0),
    /** Log level FATAL */
    FATAL("FATAL", 0),
    /** Log level ERROR */
    ERROR("ERROR", 1),
    /** Log level WARN */
    WARN("WARN", 2),
    /** Log level INFO */
    INFO("INFO", 3),
    /** Log level DEBUG */
    DEBUG("DEBUG", 4),
    /** Log level TRACE */
    TRACE("TRACE", 4);

    private final String label;

    /**
     * A lower value is more severe. An event passes when its value is at most the configured
     * level. STATUS and FATAL share 0, and DEBUG and TRACE share 4, so filtering cannot tell them
     * apart.
     */
    private final int value;

    /**
     * @param label the label string for this level, cut or padded to 6 characters
     * @param value the loglevel value used for limiting the log output.
     */
    LogLevel(String label, int value) {
        // Pads or cuts the label to exactly 6 characters, so "WARN" becomes "WARN  " and "STATUS"
        // stays as it is.
        this.label = label.length() > 6 ? label.substring(0, 6) : label + "      ".substring(0, 6 - label.length());
        this.value = value;
    }

    /**
     * Provide a label of 6 characters for the log.
     * @return the label
     */
    @Override
    public String toString() {
        return label;
    }

    /**
     * The numeric value of this level, used for filtering.
     * @return the log level
     */
    public int getValue() {
        return value;
    }
}
