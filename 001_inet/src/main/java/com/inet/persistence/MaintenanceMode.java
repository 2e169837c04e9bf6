/*
 * Switches the server in and out of maintenance mode with a static volatile flag. start sets the
 * flag and then calls shutdown on every registered listener. finish only clears the flag and
 * notifies nobody.
 */
package com.inet.persistence;

import com.inet.logging.LogManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

/**
 * The maintenance mode of the server, in which the persistent data is not changed so that it can be backed up or
 * repaired.
 */
public class MaintenanceMode
{

    /**
     * Copy-on-write list, so addListener may run while start iterates. The loop sees only the
     * listeners that were present when it began.
     */
    private static final List<MaintenanceModeListener> listeners = new CopyOnWriteArrayList<>();

    private static volatile boolean                    active;

    /**
     * Starts the maintenance mode and lets every listener write its outstanding data.
     */
    public static void start()
    {
        // A second start while the mode is active returns here, so listeners are not asked to
        // write twice.
        if( active )
        {
            return;
        }
        active = true;
        LogManager.getConfigLogger().status( "Maintenance mode started" );
        for( MaintenanceModeListener listener : listeners )
        {
            // Each listener is guarded on its own, so a failing listener is logged and the
            // remaining listeners are still called.
            try
            {
                listener.shutdown();
            }
            catch( Throwable th )
            {
                LogManager.getConfigLogger().error( th );
            }
        }
    }

    /**
     * Finishes the maintenance mode.
     */
    public static void finish()
    {
        if( active )
        {
            active = false;
            LogManager.getConfigLogger().status( "Maintenance mode finished" );
        }
    }

    /**
     * @param listener listener for the start of the maintenance mode
     */
    public static void addListener( @Nonnull MaintenanceModeListener listener )
    {
        listeners.add( listener );
    }
}
