package com.inet.persistence;

/**
 * Listener for the start of the maintenance mode.
 */
public interface MaintenanceModeListener
{

    /**
     * The maintenance mode starts: outstanding data must be written now.
     */
    void shutdown();
}
