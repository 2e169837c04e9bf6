package com.inet.thread.timer;

import com.inet.logging.LogID;
import com.inet.logging.LogManager;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/**
 * Timer task base implementation that runs jobs inside a named virtual thread.
 * <p>
 * Schedules a {@link DefaultTimerTask} (which is itself a {@link java.util.TimerTask}) without blocking the timer's
 * single daemon thread.
 * <p>
 * <b>Lifecycle:</b>
 * <ul>
 *   <li>Each timer trigger calls {@link #runImpl()}, which counts a pending run and, if no virtual thread is active,
 *       starts a virtual thread executing {@link #runInVirtualThread()}.</li>
 *   <li>{@link #runInVirtualThread()} is executed again as long as further runs were requested in the meantime. The
 *       virtual thread ends once all pending runs have been handled or the task has been cancelled through
 *       {@link #cancel()}.</li>
 * </ul>
 *
 * <b>Exception handling:</b>
 * <ul>
 *   <li>Throwables thrown by {@link #runInVirtualThread()} are logged as errors but do not prevent future executions.
 *       The timer continues to schedule new runs normally.</li>
 * </ul>
 */
public abstract class VirtualThreadTimerTask extends DefaultTimerTask
{

    /**
     * Thread name assigned to the virtual thread running the task.
     */
    private final String threadName;

    /**
     * Counter that keeps track of pending runs of the task.
     */
    private final AtomicInteger pendingRuns = new AtomicInteger();

    /**
     * New thread timer.
     *
     * @param threadName The name assigned to the virtual thread running the task.
     */
    protected VirtualThreadTimerTask( @Nonnull String threadName )
    {
        // A null name fails here with NullPointerException rather than when the thread starts.
        this.threadName = Objects.requireNonNull( threadName );
    }

    @Override
    public final void runImpl()
    {
        if( isCancelled() )
        {
            return;
        }

        // Only the trigger that raises the counter from 0 starts a thread. Later triggers only add
        // a pending run for the active loop. Example: the thread starts at 1, two more triggers
        // arrive during the run and raise it to 3, and the loop then runs exactly once more.
        if( pendingRuns.getAndIncrement() == 0 )
        {
            try
            {
                Thread.ofVirtual().name( threadName ).start( this::drainPendingRuns );
            }
            catch( Throwable t )
            {
                // Reset so the next trigger tries to start a thread again instead of counting on
                // one that never started.
                pendingRuns.set( 0 );
                throw t;
            }
        }
    }

    /**
     * Executes the task until all pending runs have been processed or the task was cancelled. On an unexpected
     * throwable the pending runs are reset before the throwable is rethrown.
     */
    private void drainPendingRuns()
    {
        try
        {
            // Sets the log id for this virtual thread, as run() does for the timer thread.
            LogID.setID( "timer" );
            while( true )
            {
                // Read before the run. Triggers that arrive during runInVirtualThread change the
                // counter, so the compareAndSet below fails and the loop repeats.
                int workToDrain = pendingRuns.get();

                if( isCancelled() )
                {
                    // Cleared so that the counter no longer marks a thread as active once this one
                    // ends.
                    pendingRuns.set( 0 );
                    return;
                }

                try
                {
                    runInVirtualThread();
                }
                catch( Throwable t )
                {
                    // Logged and swallowed, so one failing run neither ends the loop nor drops the
                    // runs still pending.
                    LogManager.getApplicationLogger().error( t );
                }

                // If there are no more pending runs thread been drained, otherwise loop again.
                if( pendingRuns.compareAndSet( workToDrain, 0 ) )
                {
                    return;
                }
            }
        }
        catch( Throwable t )
        {
            pendingRuns.set( 0 );
            throw t;
        }
    }

    /**
     * Worker to do the job of the timer.
     *
     * @throws Throwable if something goes wrong; the throwable is logged and further runs are not prevented.
     */
    protected abstract void runInVirtualThread() throws Throwable;
}
