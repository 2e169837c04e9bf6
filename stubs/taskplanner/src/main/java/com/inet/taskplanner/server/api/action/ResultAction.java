/*
 * Stand-in for the result action of the task planner host (plugin "taskplanner"), which is not part of this tree.
 */
package com.inet.taskplanner.server.api.action;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * An action of a task that handles the results of the task's jobs.
 */
public interface ResultAction
{
    /**
     * Handles the results of a task.
     *
     * @param results the results of all jobs of the task, each a map of named values
     * @throws Exception if the action fails
     */
    void handle( @Nonnull List<Map<String, String>> results ) throws Exception;
}
