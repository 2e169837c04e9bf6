/*
 * Stand-in for the logging helpers of the reporting host (plugin "reporting"), which is not part of this tree. They
 * write to the logger "Reporting" of the core; the level paranoid is its debug level.
 */
package com.inet.report;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

/**
 * Logging of the report engine.
 */
public class BaseUtils
{
    private static final Logger LOGGER = LogManager.getLogger( "Reporting" );

    /**
     * Returns whether the most detailed messages are logged.
     *
     * @return true if paranoid messages are logged
     */
    public static boolean isParanoid()
    {
        return LOGGER.isDebug();
    }

    /**
     * Logs a message of the most detailed level.
     *
     * @param msg the message
     */
    public static void paranoid( Object msg )
    {
        LOGGER.debug( msg );
    }

    /**
     * Logs a debug message.
     *
     * @param msg the message
     */
    public static void debug( Object msg )
    {
        LOGGER.debug( msg );
    }

    /**
     * Returns whether info messages are logged.
     *
     * @return true if info messages are logged
     */
    public static boolean isInfo()
    {
        return LOGGER.isInfo();
    }

    /**
     * Logs an info message.
     *
     * @param msg the message
     */
    public static void info( Object msg )
    {
        LOGGER.info( msg );
    }
}
