package com.inet.thread.job;

/**
 * Interface used to define a pauseable job.
 * 
 * @param <T> the result type of the job.
 */
public interface PausableJob<T> extends Job<T> {

    /**
     * This method is called when a user wants to pause the job.
     * 
     * @throws AlreadyFinishedException If this is called after the job was finished
     */
    void pause() throws AlreadyFinishedException;

    /**
     * Notify a {@link PausableJob} that stopping the job is done.
     */
    default void stopJobDone() {
        // do nothing
    }
}
