/*
 * Stand-in for the job factory of the task planner host (plugin "taskplanner"), which is not part of this tree.
 */
package com.inet.taskplanner.server.api.job;

import com.inet.plugin.NamedExtension;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Creates the jobs of one kind for the tasks of the task planner. Registered as extension JobFactory; its extension
 * name is the type of job that a task names.
 */
public interface JobFactory extends NamedExtension
{
    /**
     * Checks the properties of a job before a task uses them.
     *
     * @param properties the properties of the job
     * @throws IllegalArgumentException with the message for the user if the properties are not valid
     */
    void validate( @Nonnull Map<String, String> properties ) throws IllegalArgumentException;

    /**
     * Creates a job with validated properties.
     *
     * @param properties the properties of the job
     * @return the job
     */
    @Nonnull
    Job createInstanceFrom( @Nonnull Map<String, String> properties );
}
