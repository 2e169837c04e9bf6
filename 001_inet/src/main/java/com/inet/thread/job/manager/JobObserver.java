/*
 * A daemon thread checks the job manager's running jobs every 60 seconds. A job that is not
 * terminating and has made no progress within the configured timeout is terminated. A terminating
 * job is added to a map keyed by job id; if it is still terminating after the hard-kill period, it
 * is hard-killed once. Each pass drops map entries for jobs that are no longer running. The
 * constructor starts the thread, and shutdown sets a flag and interrupts the sleep so the loop
 * returns.
 */
package com.inet.thread.job.manager;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.thread.job.ManageableJobState;
import com.inet.thread.job.TerminatedBy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Watches the running jobs, terminates jobs without progress and hard-kills jobs that do not respond to termination.
 */
public class JobObserver {

    private static int checkIntervalMillis = 60000;

    private static final ConfigValue<Integer> timeoutSeconds = new ConfigValue<Integer>( ConfigKey.JOB_TIMEOUT );

    private static final ConfigValue<Integer> hardKillSeconds = new ConfigValue<Integer>( ConfigKey.JOB_TIMEOUT_HARDKILL );

    private JobManager jobManager;

    /**
     * Read by the observer thread after each sleep, so a shutdown takes effect at the next
     * wake-up.
     */
    private boolean shutdownRequested;

    /**
     * Only the observer thread reads or writes this map, keyed by JobRecord id.
     */
    private Map<String, ObservedJob> observedJobs = new HashMap<String, ObservedJob>();

    private Thread observerThread;

    /**
     * Create a new observer
     * 
     * @param manager the job manager
     */
    public JobObserver(JobManager manager) {
        this.jobManager = manager;
        start();
    }

    private void start() {
        observerThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {

                    try {
                        // An interrupt only ends the sleep early; the loop then exits only if
                        // shutdownRequested is set.
                        Thread.sleep(checkIntervalMillis);
                    } catch (InterruptedException ignored) {
                    }

                    if (shutdownRequested) {
                        return;
                    }

                    // Both settings are read on every pass, so configuration changes apply from
                    // the next check.
                    int timeout = timeoutSeconds.get().intValue();
                    if (timeout < 1) {
                        // timeout is turned off
                        continue;
                    }
                    // This value is in seconds despite the variable name; it is multiplied by 1000
                    // in the comparison below.
                    long hardKillTimeoutMs = hardKillSeconds.get().intValue();

                    List<JobRecord<?, ?>> runningJobs = jobManager.getRunningJobs();
                    for (JobRecord<?, ?> jobRecord : runningJobs) {
                        ObservedJob observedJob = observedJobs.get(jobRecord.getId());

                        if (observedJob == null) {
                            // start observing a terminating job, otherwise terminate it if it made no progress in time
                            if (jobRecord.isState(ManageableJobState.TERMINATING)) {
                                observedJobs.put(jobRecord.getId(), new ObservedJob());
                            } else {
                                long lastProgressTimestamp = JobStore.get(jobRecord.getJob()).getLastProgressTimestamp();
                                // A timestamp of -1 means the job has never reported progress, so
                                // it is never timed out. Example: with a timeout of 300 and last
                                // progress at T, termination happens on the first pass after T +
                                // 300000 ms.
                                if (lastProgressTimestamp > -1
                                        && lastProgressTimestamp + timeout * 1000L < System.currentTimeMillis()) {
                                    jobManager.terminateJobBy(jobRecord.getId(), TerminatedBy.byTimeout());
                                    JobManager.LOGGER
                                            .error( String.format("The Job \"%s\" will be terminated because it did not make any progress since %tc.",
                                                    jobRecord.getJob().name(), JobStore.get(jobRecord.getJob()).getLastProgressTimestamp()));
                                }
                            }
                            // A job first seen as terminating is only checked for a hard kill from
                            // the next pass onward.
                            continue;
                        }

                        // an observed job that is still terminating after the hard kill timeout is killed hard
                        if (jobRecord.isState(ManageableJobState.TERMINATING)) {
                            // The start time is when the observer first saw the job terminating.
                            // With a value of 120, the kill happens on the first pass after that
                            // time + 120000 ms. The -2 guard stops a second kill.
                            if (hardKillTimeoutMs > 0
                                    && observedJob.terminationRequestTime + hardKillTimeoutMs * 1000L < System
                                            .currentTimeMillis() && observedJob.terminationRequestTime != -2) {
                                JobManager.LOGGER
                                        .error( String.format("The Job \"%s\" will be hard-killed because it did not respond to termation since %tc.",
                                                jobRecord.getJob().name(), observedJob.terminationRequestTime));

                                // -2 marks the job as already hard-killed
                                observedJob.terminationRequestTime = -2;
                                jobRecord.hardKill();
                            }
                        } else {
                            // A tracked job that has left TERMINATING but is still running is only
                            // logged, on every pass, until it leaves the running list.
                            JobManager.LOGGER.warn(
                                    String.format("[Observer] Job %s is %s", jobRecord.getJob().name(), jobRecord.getState()));
                        }
                    }

                    // remove old, non-existing jobs
                    for (Iterator iterator = observedJobs.keySet().iterator(); iterator.hasNext();) {
                        String id = (String) iterator.next();
                        // Entries are kept while their job is still running, so a terminating job
                        // keeps its original start time across passes.
                        if (!containsJob(id, runningJobs)) {
                            iterator.remove();
                        }
                    }
                }
            }

        }, "JobObserver");
        // As a daemon, this thread does not keep the JVM alive if shutdown is never called.
        observerThread.setDaemon(true);
        observerThread.start();
    }

    private boolean containsJob(String id, List<JobRecord<?, ?>> list) {
        return list.stream().anyMatch(r -> r.getId().equals(id));
    }

    /**
     * call this to interrupt the observer thread
     */
    public void shutdown() {
        shutdownRequested = true;
        observerThread.interrupt();
    }

    private class ObservedJob {

        /**
         * Set when the entry is created, which is the pass that first sees the job terminating.
         */
        private long terminationRequestTime = System.currentTimeMillis();

        private ObservedJob() {
        }
    }
}
