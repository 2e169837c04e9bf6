package com.inet.thread.timer;

import com.inet.logging.LogID;
import com.inet.logging.LogManager;

import java.util.TimerTask;

/**
 * a default {@link TimerTask}
 * It runs the code in the daemon thread the time restriction is specified by the timer.
 * Additionally the name (client log id) will be set to timer.
 * The task delegate the exception to the logging framework.
 * 
 */
public abstract class DefaultTimerTask extends TimerTask
{
    /**
     * Volatile because cancel() may be called from another thread than the one that reads the
     * flag.
     */
    private volatile boolean cancelled;

    @Override
    public final void run()
    {
        // Keep the previous log id so it is set again after runImpl.
        String id = LogID.getID();
        LogID.setID( "timer" );
        try
        {
            runImpl();
        }
        catch( Throwable ex )
        {
            // The throwable is logged here and does not reach java.util.Timer. An uncaught one
            // would end the timer thread and cancel every task scheduled on it.
            LogManager.getApplicationLogger().error( ex );
        }
        LogID.setID( id );
    }

    @Override
    public boolean cancel()
    {
        // The flag is set even when super.cancel() returns false because the task already ran.
        this.cancelled = true;
        return super.cancel();
    }

    /**
     * Gets whether the task was cancelled.
     *
     * @return true if the task was cancelled, otherwise false.
     */
    public boolean isCancelled()
    {
        return this.cancelled;
    }

    /**
     * The code of the timerTask.
     *
     * @throws Throwable if something goes wrong
     */
    public abstract void runImpl() throws Throwable;
}
