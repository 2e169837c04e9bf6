package com.inet.process;

import com.inet.persistence.MaintenanceMode;

import sun.misc.Signal;

/**
 * Handle signal USR1 and USR2 to start and finish the maintenance mode.
 *
 */
class MaintenanceSignals
{

    /**
     * USR1 starts and USR2 finishes maintenance mode. Signal throws IllegalArgumentException on
     * platforms without these signals.
     */
    protected static void installHandlers()
    {
        Signal.handle( new Signal( "USR1" ), signal -> MaintenanceMode.start() );
        Signal.handle( new Signal( "USR2" ), signal -> MaintenanceMode.finish() );
    }
}
