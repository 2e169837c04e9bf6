package com.inet.thread.job.manager;

import com.inet.thread.job.Job;
import com.inet.thread.job.JobProgressUpdater;

import java.util.WeakHashMap;

/**
 * This is a little helper class to keep track of the job status in the job manager without making {@link Job} any more
 * complicated.
 *
 * The stores are kept in a weak map from the job to its store.
 */
public class JobStore {

    /**
     * Every update records its time, which is what lets the observer detect stalled jobs.
     */
    private JobProgressUpdater progressUpdater = progress -> {
        this.progress = progress;
        lastProgressTime = System.currentTimeMillis();
    };

    private int progress = 0;

    /**
     * -1 means no progress has been reported yet. JobObserver never times out a job in that state.
     */
    private long lastProgressTime = -1;

    /**
     * Keys are held weakly, so an entry disappears once its job is no longer strongly referenced
     * elsewhere.
     */
    private static WeakHashMap<Job<?>, JobStore> stores = new WeakHashMap<Job<?>, JobStore>();

    /**
     * Adds a job to the store.
     * 
     * @param job the added job
     */
    public static void add( Job<?> job ) {
        // Adding the same job again replaces its store and resets progress and timestamp. get()
        // returns null for a job never added.
        stores.put( job, new JobStore() );
    }

    /**
     * Returns the store of a job.
     * 
     * @param job the job
     * @return the {@link JobStore}
     */
    public static JobStore get( Job<?> job ) {
        return stores.get( job );
    }

    /**
     * Get the last published progress
     *
     * @return the progress
     */
    public int getProgress() {
        return progress;
    }

    /**
     * @return the time in millis since 01.01.1970 when the last progress indicator was received.
     *         -1 when there was none yet.
     */
    public long getLastProgressTimestamp() {
        return lastProgressTime;
    }

    /**
     * @return the updater to register as a progress updater to the job.
     */
    public JobProgressUpdater getJobProgressUpdater() {
        return progressUpdater;
    }
}
