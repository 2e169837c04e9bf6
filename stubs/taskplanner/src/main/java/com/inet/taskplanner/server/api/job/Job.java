/*
 * Stand-in for the job of the task planner host (plugin "taskplanner"), which is not part of this tree.
 */
package com.inet.taskplanner.server.api.job;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A job of a task. Its results are handed to the result actions of the task.
 */
public interface Job
{
    /**
     * Runs the job.
     *
     * @return the results, each a map of named values
     * @throws Exception if the job fails
     */
    @Nonnull
    List<Map<String, String>> run() throws Exception;
}
