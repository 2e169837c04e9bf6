package com.inet.thread.job.manager.queue;

import com.inet.thread.job.manager.JobRecord;

/**
 * Interface to implement a queue of pending jobs.
 */
public interface JobQueue extends Iterable<JobRecord<?, ?>>
{
    /**
     * Returns the number of queued jobs.
     * 
     * @return Number of queued jobs.
     */
    int size();

    /**
     * Enqueue a job.
     * 
     * @param job Job to enqueue.
     */
    void enqueue( JobRecord<?, ?> job );

    /**
     * Get the next job without removing it.
     * 
     * @return Next job.
     */
    JobRecord<?, ?> peek();

    /**
     * Remove the given job from the queue.
     * 
     * @param job job to remove
     */
    void remove(JobRecord<?, ?> job );
}
