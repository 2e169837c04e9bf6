/*
 * Stand-in for the helpers of the ad-hoc report engine, which is not part of this tree. Errors go to the logger
 * "AdHoc" of the core.
 */
package com.inet.adhoc.base;

import com.inet.logging.LogManager;

/**
 * Helpers of the ad-hoc engine.
 */
public class AHBaseUtils
{
    /**
     * Logs an error.
     *
     * @param th the error
     */
    public static void logException( Throwable th )
    {
        LogManager.getLogger( "AdHoc" ).error( th );
    }
}
