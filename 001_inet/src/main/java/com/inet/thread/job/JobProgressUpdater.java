package com.inet.thread.job;

/**
 * Receives the progress of a job.
 */
public interface JobProgressUpdater {

    /**
     * Update the progress of the job.
     *
     * @param progress the progress from 0 to 100
     */
    void updateProgress( int progress );
}
