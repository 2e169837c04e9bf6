package com.inet.thread.job;

/**
 * Thrown by the call of a job that ends because it was paused.
 */
public class TerminatedByPausing extends Exception {
}
