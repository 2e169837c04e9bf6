package com.inet.thread.timer;

import java.util.Date;
import java.util.Timer;

/**
 * The timer which uses a daemon thread as default.
 */
public class DefaultTimer
{
    /**
     * Created eagerly when the class loads. All callers share this one timer and its single
     * thread, so a long-running task delays every other task.
     */
    private final static DefaultTimer INSTANCE = new DefaultTimer();

    private final Timer timer;

    /**
     * Create a new timer.
     */
    private DefaultTimer()
    {
        // The second argument makes the timer thread a daemon, so pending tasks never keep the JVM
        // alive.
        timer = new Timer( "Default Timer", true );
    }

    /**
     * Gets access to the {@link DefaultTimer} instance.
     * 
     * @return global DefaultTimer instance.
     */
    public static DefaultTimer getInstance()
    {
        return INSTANCE;
    }

    /**
     * Schedule a {@link TimerTask} to run after the given <code>delay</code> time.
     * 
     * @param task a task to run
     * @param delay delay to run
     * @see Timer#schedule(java.util.TimerTask, long)
     */
    public void schedule( DefaultTimerTask task, long delay )
    {
        // java.util.Timer accepts a task instance only once. Scheduling it again, or after cancel,
        // throws IllegalStateException.
        this.timer.schedule( task, delay );
    }

    /**
     * Schedule a {@link TimerTask} to run at the specified <code>time</code>.
     * 
     * @param task a task to run
     * @param time the time at which task should be executed
     * @see Timer#schedule(java.util.TimerTask, java.util.Date)
     */
    public void schedule( DefaultTimerTask task, Date time )
    {
        this.timer.schedule( task, time );
    }

    /**
     * Schedule a {@link TimerTask} for repeated fixed-delay execution after a specific delay
     * period.
     * 
     * @param task a task to run
     * @param delay delay
     * @param period period
     * @see Timer#schedule(java.util.TimerTask, long, long)
     */
    public void schedule( DefaultTimerTask task, long delay, long period )
    {
        // Fixed-delay: each run is timed from the actual start of the previous one, so late runs
        // shift all later ones.
        this.timer.schedule( task, delay, period );
    }

    /**
     * Schedules the specified task for repeated fixed-rate execution, beginning after the
     * specified delay. Subsequent executions take place at approximately regular intervals separated
     * by the specified period.
     * 
     * @param task a task to run
     * @param delay delay
     * @param period period
     * @see Timer#scheduleAtFixedRate(java.util.TimerTask, long, long)
     */
    public void scheduleAtFixedRate( DefaultTimerTask task, long delay, long period )
    {
        // Fixed-rate: runs that start late are executed in quick succession to catch up with the
        // original schedule.
        this.timer.scheduleAtFixedRate( task, delay, period );
    }
}
