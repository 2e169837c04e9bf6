package com.inet.thread;

/**
 * A task that provides a name for display, e.g. in the list of jobs.
 */
public interface NamedTask {

    /**
     * Get the name of the task.
     *
     * @return the name
     */
    String getTaskName();
}
