/*
 * Chooses the next job so that clients with jobs in the priorityJobs list given to the constructor
 * are passed over where possible. peek first returns the earliest queued job whose client address
 * is not used by any listed job. Failing that, it returns the earliest one whose user id is not
 * used by any listed job. Only then does it fall back to the plain head of the queue.
 */
package com.inet.thread.job.manager.queue;

import com.inet.id.GUID;
import com.inet.thread.job.manager.JobRecord;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A queue which takes prioritized jobs into consideration.
 */
public class PriorityJobQueue extends ListJobQueue
{
    private List<JobRecord<?, ?>> priorityJobs;

    /**
     * Constructor to set the "priorityJobs" runner
     *
     * @param priorityJobs jobs which should be considered as priority jobs.
     */
    public PriorityJobQueue( List<JobRecord<?, ?>> priorityJobs )
    {
        this.priorityJobs = priorityJobs;
    }

    @Override
    public JobRecord<?, ?> peek()
    {
        Set<String> clients = new HashSet<String>();
        for( JobRecord<?, ?> job : priorityJobs )
        {
            if( job.getClientAddress() != null )
            {
                clients.add( job.getClientAddress() );
            }
        }
        for( JobRecord<?, ?> job : this )
        {
            // A job without a client address always qualifies here.
            if( job.getClientAddress() == null || !clients.contains( job.getClientAddress() ) )
            {
                return job;
            }
        }

        Set<GUID> baseClients = new HashSet<GUID>();
        for( JobRecord<?, ?> job : priorityJobs )
        {
            if( job.getUserId() != null )
            {
                baseClients.add( job.getUserId() );
            }
        }
        for( JobRecord<?, ?> job : this )
        {
            if( job.getUserId() == null || !baseClients.contains( job.getUserId() ) )
            {
                return job;
            }
        }

        // Reached only when every queued job shares both an address and a user with listed jobs;
        // an empty queue gives null.
        return super.peek();
    }

}
