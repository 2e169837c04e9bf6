/*
 * Holds pending jobs in an ArrayList in arrival order; enqueue appends and peek reads the head
 * without removing it.
 */
package com.inet.thread.job.manager.queue;

import com.inet.thread.job.manager.JobRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A FIFO queue which uses a list as backing data structure.
 */
public class ListJobQueue implements JobQueue
{
    private List<JobRecord<?, ?>> jobs = new ArrayList<JobRecord<?, ?>>();

    @Override
    public int size()
    {
        return jobs.size();
    }

    @Override
    public void enqueue( JobRecord<?, ?> job )
    {
        jobs.add( job );
    }

    @Override
    public JobRecord<?, ?> peek()
    {
        // An empty queue yields null rather than an exception.
        return jobs.isEmpty() ? null : jobs.get( 0 );
    }

    @Override
    public void remove(JobRecord<?, ?> job )
    {
        // Removes the first element equal to the job, if any.
        jobs.remove(job);
    }

    @Override
    public Iterator<JobRecord<?, ?>> iterator()
    {
        return jobs.iterator();
    }

}
