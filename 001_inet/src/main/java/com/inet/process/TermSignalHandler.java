/*
 * Installs a handler for the TERM signal that restarts this server node through NodeRestarter
 * instead of ending the process.
 */
package com.inet.process;

import com.inet.config.internal.NodeRestarter;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Handle signal TERM to restart this server node.
 *
 */
class TermSignalHandler implements SignalHandler
{

    @Override
    public void handle( Signal sig )
    {
        NodeRestarter.restartThisServerNode();
    }

    protected static void installTermHandler()
    {
        // Signal.handle replaces any earlier TERM handler for the whole process.
        Signal sigTerm = new Signal( "TERM" );
        TermSignalHandler handler = new TermSignalHandler();
        Signal.handle( sigTerm, handler );
    }
}
