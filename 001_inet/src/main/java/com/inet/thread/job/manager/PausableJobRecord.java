/*
 * Pausable job record; each pause also calls stopJobDone after the base pause.
 */
package com.inet.thread.job.manager;

import com.inet.thread.job.PausableJob;

public class PausableJobRecord<RT> extends JobRecord<RT, PausableJob<RT>> {

    public PausableJobRecord(PausableJob<RT> job, int memory) {
        // Passed on as the weight, so it must be 0 to 1000 or the constructor throws.
        super(job, memory);
    }

    @Override
    public void pause() {
        super.pause();
        getJob().stopJobDone();
    }
}
