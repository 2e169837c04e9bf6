/*
 * Describes work that the job manager runs as a Callable, with hooks around the call. prepare runs
 * on the job's thread before call. jobStateChanged reports moves between ManageableJobState values
 * together with the queue position. terminate asks a running job to stop and should return only
 * after it has stopped. The resource figures and clientAddress have defaults of 0 and null, so an
 * implementation overrides only what it measures. Note that estimatedMemory is given in MB while
 * memorySize and swapSize are in bytes.
 */
package com.inet.thread.job;

import com.inet.thread.RunnableSession;

import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A job that is executed by the {@link com.inet.thread.job.manager.JobManager}.
 *
 * @param <RT> the result type of the job
 */
public interface Job<RT> extends Callable<RT> {

    /**
     * Get the name of the job for logging and display.
     *
     * @return the name
     */
    String name();

    /**
     * Get the session in which the job runs.
     *
     * @return the session
     */
    @Nonnull
    RunnableSession getSession();

    /**
     * Get the address of the client that created the job.
     *
     * @return the address or null
     */
    @Nullable
    default String clientAddress() {
        return null;
    }

    /**
     * Estimates the memory the job requires.
     *
     * @return the needed memory in MB
     */
    default int estimatedMemory() {
        // The unit here is MB, unlike memorySize and swapSize, so comparing them needs a factor of
        // 1024 * 1024.
        return 0;
    }

    /**
     * Get the memory currently used by the job.
     *
     * @return the size in bytes
     */
    default long memorySize() {
        return 0;
    }

    /**
     * Get the amount of swap used by the job.
     *
     * @return the size in bytes
     */
    default long swapSize() {
        return 0;
    }

    /**
     * Get the number of object handles in use by the job.
     *
     * @return the number of handles
     */
    default long objectHandles() {
        return 0;
    }

    /**
     * Get the progress of the job.
     *
     * @return the progress from 0 to 100
     */
    int progress();

    /**
     * Get the type of the job.
     *
     * @return the type
     */
    String jobType();

    /**
     * Prepare the job before it is started. Called on the thread of the job before {@link #call()}.
     *
     * @throws Exception if the job can not be started
     */
    default void prepare() throws Exception {
        // nothing to prepare
    }

    /**
     * Terminate the running job. The call should return after the job has stopped.
     *
     * @param terminatedBy the origin of the termination
     */
    void terminate( TerminatedBy terminatedBy );

    /**
     * Called when the state of the job has changed.
     *
     * @param state the new state
     * @param queuePosition the position in the waiting queue, 0 if not waiting
     */
    default void jobStateChanged( ManageableJobState state, int queuePosition ) {
        // nothing to do
    }
}
