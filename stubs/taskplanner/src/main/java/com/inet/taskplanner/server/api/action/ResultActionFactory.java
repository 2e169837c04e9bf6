/*
 * Stand-in for the result action factory of the task planner host (plugin "taskplanner"), which is not part of this
 * tree.
 */
package com.inet.taskplanner.server.api.action;

import com.inet.plugin.NamedExtension;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Creates the result actions of one kind for the tasks of the task planner. Registered as extension
 * ResultActionFactory; its extension name is the type of action that a task names.
 */
public interface ResultActionFactory extends NamedExtension
{
    /**
     * Checks the properties of an action before a task uses them.
     *
     * @param properties the properties of the action
     * @throws IllegalArgumentException with the message for the user if the properties are not valid
     */
    void validate( @Nonnull Map<String, String> properties ) throws IllegalArgumentException;

    /**
     * Creates an action with validated properties.
     *
     * @param properties the properties of the action
     * @return the action
     */
    @Nonnull
    ResultAction createInstanceFrom( @Nonnull Map<String, String> properties );
}
