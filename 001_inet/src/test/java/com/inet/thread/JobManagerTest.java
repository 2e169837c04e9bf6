/*
 * Runs test jobs through the shared JobManager, which needs the started users test server. Each
 * TestJob records the states it is told about and blocks in call until its release latch reaches
 * zero. The tests check the result and state order of a finished job and the event-log entry it
 * leaves. They also check that terminating a running job cancels its future, and that a job
 * submitted to a full pool gets waiting position 1.
 */
package com.inet.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;
import com.inet.thread.job.Job;
import com.inet.thread.job.JobInfo;
import com.inet.thread.job.ManageableJobState;
import com.inet.thread.job.TerminatedBy;
import com.inet.thread.job.manager.JobManager;
import com.inet.thread.job.manager.JobManager.JobSubmitData;
import com.inet.usersandgroups.UsersTestServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A job's future gives its result, its states are reported, a terminated job is cancelled.
 */
public class JobManagerTest
{

    @BeforeAll
    static void startServer() throws Exception
    {
        // The job manager writes its event log through the persistence that this server sets up.
        UsersTestServer.start();
    }

    /**
     * A job that waits for a latch and returns its name.
     */
    static class TestJob implements Job<String>
    {
        /**
         * States are added by the job manager's threads while the test thread reads the list.
         */
        final List<ManageableJobState> states = new CopyOnWriteArrayList<>();

        /**
         * Its count is the number of countDown calls call waits for; 0 lets call return at once.
         */
        final CountDownLatch           release;

        final CountDownLatch           started = new CountDownLatch( 1 );

        /**
         * The field is written on the job's thread and read in terminate on another, so volatile
         * makes the write visible there.
         */
        volatile Thread                thread;

        TestJob( int waits )
        {
            release = new CountDownLatch( waits );
        }

        @Override
        public String name()
        {
            return "test job";
        }

        @Override
        public RunnableSession getSession()
        {
            return session;
        }

        final RunnableSession session = new BaseRunnableSession();

        @Override
        public int progress()
        {
            return 0;
        }

        @Override
        public String jobType()
        {
            return "test";
        }

        @Override
        public String call() throws Exception
        {
            // The running thread is kept so that terminate can interrupt it.
            thread = Thread.currentThread();
            started.countDown();
            // An interrupt from terminate ends this wait with InterruptedException.
            release.await();
            return "ok";
        }

        @Override
        public void terminate( TerminatedBy terminatedBy )
        {
            thread.interrupt();
        }

        @Override
        public void jobStateChanged( ManageableJobState state, int queuePosition )
        {
            states.add( state );
        }
    }

    @Test
    public void submittedJobGivesItsResult() throws Exception
    {
        TestJob job = new TestJob( 0 );
        CompletableFuture<String> future = JobManager.instance().submitJob( job );
        assertEquals( "ok", future.get( 10, TimeUnit.SECONDS ) );
        // State events can arrive after the future completes, so the list is polled for FINISHED
        // for up to 5 seconds.
        long end = System.currentTimeMillis() + 5000;
        while( !job.states.contains( ManageableJobState.FINISHED ) && System.currentTimeMillis() < end )
        {
            Thread.sleep( 10 );
        }
        assertEquals( List.of( ManageableJobState.STARTING, ManageableJobState.STARTED, ManageableJobState.FINISHED ), job.states );
        // The cast requires a FilePersistence; the event log is a CSV file below its folder.
        Path events = ((FilePersistence)Persistence.getInstance()).getPersistenceFolder().resolve( "eventlog/jobmanager.csv" );
        assertTrue( UsersTestServer.waitFor( () -> {
            try
            {
                return Files.readString( events ).contains( "JobFinished" );
            }
            catch( IOException e )
            {
                return false;
            }
        } ) );
    }

    @Test
    public void terminateCancelsTheJob() throws Exception
    {
        // A latch count of 1 keeps the job running until the test releases it or terminates it.
        TestJob job = new TestJob( 1 );
        JobSubmitData<String> data = JobManager.instance().submitManagedJob( job );
        // The test waits for call to start, so the state read next is STARTED and not a queued
        // state.
        assertTrue( job.started.await( 10, TimeUnit.SECONDS ) );
        JobInfo info = data.getJobInfo();
        assertEquals( ManageableJobState.STARTED, info.getState() );
        // Termination goes through the job's terminate, which interrupts call, and the managed
        // future is then cancelled.
        JobManager.instance().terminateJob( data.getUuid() );
        long end = System.currentTimeMillis() + 5000;
        while( !data.getFuture().isCancelled() && System.currentTimeMillis() < end )
        {
            Thread.sleep( 10 );
        }
        assertTrue( data.getFuture().isCancelled() );
        assertTrue( job.states.contains( ManageableJobState.TERMINATED ) );
    }

    @Test
    public void waitingJobGetsItsPlaceInTheQueue() throws Exception
    {
        List<TestJob> jobs = new ArrayList<>();
        try
        {
            // Every pool thread is filled with a job that blocks, and each start is awaited, so
            // the next jobs must queue.
            for( int i = 0; i < JobManager.THREAD_POOL_MAX_SIZE.get(); i++ )
            {
                TestJob job = new TestJob( 1 );
                jobs.add( job );
                JobManager.instance().submitJob( job );
                assertTrue( job.started.await( 10, TimeUnit.SECONDS ) );
            }
            TestJob first = new TestJob( 1 );
            TestJob second = new TestJob( 1 );
            jobs.add( first );
            jobs.add( second );
            JobSubmitData<String> data = JobManager.instance().submitManagedJob( first );
            JobManager.instance().submitManagedJob( second );
            // Positions start at 1, and the job queued first keeps that place after a second job
            // is queued behind it.
            assertEquals( 1, data.getJobInfo().getPosInWaitingQueue() );
        }
        finally
        {
            // The jobs are released even if an assertion fails, so later tests find free pool
            // threads.
            jobs.forEach( job -> job.release.countDown() );
        }
    }
}
