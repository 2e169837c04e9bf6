package com.inet.thread.job;

/**
 * The states of a job in the job manager.
 */
public enum ManageableJobState {
    /** The job was created but not yet queued. */
    READY,
    /** The job waits for its sub jobs. */
    WAITING,
    /** The job was handed to a thread and is preparing. */
    STARTING,
    /** The job is running. */
    STARTED,
    /** The job is being paused. */
    PAUSING,
    /** The job is paused and waits to be started again. */
    PAUSED,
    /** The job is being terminated. */
    TERMINATING,
    /** The job was terminated. */
    TERMINATED,
    /** The job has finished. */
    FINISHED,
    /** The job has failed. */
    FAILED
}
