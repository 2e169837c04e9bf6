/*
 * Runs the start and stop of timed notification generators on timers. scheduleGenerator asks the
 * generator for its next period and schedules a start task at the period's start. That task starts
 * the generator through NotificationManager and schedules an end task at the period's end. The end
 * task stops the generator and schedules the next start if another period follows. The three maps,
 * keyed by generator id, are shared with the tasks: each task registers itself when it is built
 * and removes itself when it runs, so removeGenerator can cancel whatever is still pending.
 */
package com.inet.notification;

import com.inet.id.GUID;
import com.inet.thread.SessionLocal;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;
import com.inet.thread.timer.VirtualThreadTimerTask;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * A {@link NotificationGenerator} scheduling service that schedules starting and stopping of Notification generators based on its
 * {@link TimedGenerator}
 */
public class TimedGeneratorScheduler
{
    // remember generator and their timer task
    private ConcurrentHashMap<GUID, NotificationGenerator> generators = new ConcurrentHashMap<>();

    /**
     * Holds start tasks that are waiting to fire; StartTimerTask adds itself in its constructor
     * and removes itself in runImpl.
     */
    private ConcurrentHashMap<GUID, StartTimerTask<?>> startTimers = new ConcurrentHashMap<>();

    /**
     * Holds end tasks that are waiting to fire; EndTimerTask adds itself in its constructor and
     * removes itself when it runs.
     */
    private ConcurrentHashMap<GUID, EndTimerTask<?>> endTimers = new ConcurrentHashMap<>();

    <T extends NotificationGenerator & TimedGenerator> void scheduleGenerator( T generator )
    {
        // The generator is recorded even when the check below finds no period to schedule.
        generators.put( generator.getId(), generator );

        long now = System.currentTimeMillis();
        Times times = generator.getNextTimes();
        // A period ending exactly now is skipped; for example, end 5000 with now 5000 returns
        // here.
        if( times == null || times.getEndTime() <= now )
        {
            // no period or the period has already ended
            return;
        }
        // With start 1000 and end 5000 the key is "1000-5000", which getPeriodKey then returns for
        // this generator.
        generator.setTimedPeriodKey( times.getStartTime() + "-" + times.getEndTime() );
        DefaultTimer.getInstance().schedule( new StartTimerTask<>( this, generator, times.getEndTime() ), new Date( times.getStartTime() ) );
    }

    /**
     * Cancels the pending timers of the generator and forgets it.
     *
     * @param generatorID the id of the generator
     */
    public void removeGenerator( @Nonnull GUID generatorID )
    {
        // Gets null if no start task is pending, including when it already ran, because runImpl
        // removes its own entry first.
        StartTimerTask<?> startTimerTask = startTimers.remove( generatorID );
        if( startTimerTask != null )
        {
            startTimerTask.cancel();
        }
        EndTimerTask<?> endTimerTask = endTimers.remove( generatorID );
        if( endTimerTask != null )
        {
            endTimerTask.cancel();
        }

        generators.remove( generatorID );
    }

    private static class StartTimerTask<T extends NotificationGenerator & TimedGenerator> extends DefaultTimerTask
    {
        private TimedGeneratorScheduler owner;

        private T generator;

        private long endTime;

        public StartTimerTask( TimedGeneratorScheduler owner, T generator, long endTime )
        {
            super();
            this.owner = owner;
            this.generator = generator;
            this.endTime = endTime;
            // Registering in the constructor means the entry exists before the task is handed to
            // the timer.
            owner.startTimers.put( generator.getId(), this );
        }

        @Override
        public void runImpl()
        {
            try
            {

                // Removing first keeps removeGenerator from cancelling a task that is already
                // running; the end task scheduled below registers itself instead.
                owner.startTimers.remove( generator.getId() );
                NotificationManager.getInstance().startGenerator( generator );

                // The end time comes from the Times read when this task was created, not from a
                // fresh query.
                DefaultTimer.getInstance().schedule( new EndTimerTask<>( owner, generator ), new Date( endTime ) );
            }
            finally
            {
                // The thread's session association is cleared even if starting the generator
                // throws.
                SessionLocal.allRemoveThreadFromSession();
            }
        }
    }

    private static class EndTimerTask<T extends NotificationGenerator & TimedGenerator> extends VirtualThreadTimerTask
    {
        private TimedGeneratorScheduler owner;

        private T generator;

        public EndTimerTask( TimedGeneratorScheduler owner, T generator )
        {
            super( "NotificationEndTimer" );
            this.owner = owner;
            this.generator = generator;
            owner.endTimers.put( generator.getId(), this );
        }

        @Override
        protected void runInVirtualThread()
        {
            try
            {
                owner.endTimers.remove( generator.getId() );
                // Stopping happens before the next period is queried, so the old run ends before a
                // new start is scheduled.
                NotificationManager.getInstance().stopGenerator( generator.getId() );

                // schedule next start timer
                long now = System.currentTimeMillis();
                Times times = generator.getNextTimes();
                // Here a period ending exactly now is still rescheduled.
                if( times != null && times.getEndTime() >= now )
                {
                    generator.setTimedPeriodKey( times.getStartTime() + "-" + times.getEndTime() );
                    DefaultTimer.getInstance().schedule( new StartTimerTask<>( owner, generator, times.getEndTime() ), new Date( times.getStartTime() ) );
                }
            }
            finally
            {
                SessionLocal.allRemoveThreadFromSession();
            }
        }
    }

}
