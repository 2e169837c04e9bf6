/*
 * Provides the task planner result action named "log". The factory accepts any properties and
 * ignores them; each action it creates writes every result map as one status message to the logger
 * of TaskPlannerLogActionServerPlugin, in the order the results come.
 */
package com.inet.taskplanner.logaction;

import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionFactory;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The result action "log": writes each result of the task to the "Task Planner" logger. It has no properties.
 */
public class LogResultActionFactory implements ResultActionFactory {

    /**
     * The name of the action.
     */
    public static final String EXTENSION_NAME = "log";

    @Override
    public String getExtensionName() {
        return EXTENSION_NAME;
    }

    /**
     * Any map, even one with keys, passes; nothing is checked.
     */
    @Override
    public void validate(@Nonnull Map<String, String> properties) {
        // no properties
    }

    @Override
    public ResultAction createInstanceFrom(@Nonnull Map<String, String> properties) {
        // The properties are not used, so all instances behave alike; an empty result list logs
        // nothing.
        return results -> {
            for (Map<String, String> result : results) {
                // The map itself is passed as the message, one status line per result.
                TaskPlannerLogActionServerPlugin.LOGGER.status(result);
            }
        };
    }
}
