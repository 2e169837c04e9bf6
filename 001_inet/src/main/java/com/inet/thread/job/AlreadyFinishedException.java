package com.inet.thread.job;

/**
 * Thrown by {@link PausableJob#pause()} if the job has already finished.
 */
public class AlreadyFinishedException extends Exception {
}
