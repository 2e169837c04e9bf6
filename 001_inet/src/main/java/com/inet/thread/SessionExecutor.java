package com.inet.thread;

import java.util.concurrent.Executor;

/**
 * An Executor with a Session scope. Each job is executed as a sub thread with the session of the
 * {@link SessionProvider}.
 */
public class SessionExecutor implements Executor
{

    private SessionProvider sessionProvider;

    /**
     * @param sessionProvider the session provider to use
     */
    public SessionExecutor( SessionProvider sessionProvider )
    {
        this.sessionProvider = sessionProvider;
    }

    @Override
    public void execute( Runnable command )
    {
        // Each call asks the provider for a session, so commands share whatever instance it
        // returns.
        ThreadPool.DEFAULT.startSubThread( command, sessionProvider.getOrCreateSession() );
    }

}
