/*
 * Runs each submitted task synchronously on the calling thread, so the submit and invokeAll
 * methods inherited from AbstractExecutorService have finished the work before they return. A
 * single flag records shutdown and drives the status queries, while execute ignores it.
 */
package com.inet.thread;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Executor service for direct execution of runnables. Execution timeout is not supported.
 */
public class DirectExecutorService extends AbstractExecutorService
{

    private boolean shutdownFlag;

    @Override
    public void shutdown()
    {
        shutdownFlag = true;
    }

    @Override
    public List<Runnable> shutdownNow()
    {
        // Tasks are never queued, so there is nothing pending to hand back.
        return Collections.emptyList();
    }

    @Override
    public boolean isShutdown()
    {
        return shutdownFlag;
    }

    @Override
    public boolean isTerminated()
    {
        return shutdownFlag;
    }

    @Override
    public boolean awaitTermination( long timeout, TimeUnit unit ) throws InterruptedException
    {
        // Sets the flag and returns true at once, without using the timeout.
        shutdown();
        return shutdownFlag;
    }

    @Override
    public void execute( Runnable command )
    {
        command.run();
    }
}
