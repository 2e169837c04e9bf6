/*
 * Makes a server plugin that adds a log result action to the task planner by registering one
 * factory, and gives the rest of the plugin a shared logger and message bundle as static fields.
 */
package com.inet.taskplanner.logaction;

import com.inet.classloader.I18nMessages;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.action.ResultActionFactory;

/**
 * The plugin declares the task planner as a required dependency, since it extends that plugin's
 * result action extension point.
 */
@PluginInfo( id = "taskplanner.logaction", //
             dependencies = "taskplanner", //
             optionalDependencies = "", //
             packages = "", //
             group = "samples", //
             version = "24.4.239", //
             icon = "com/inet/taskplanner/logaction/taskplanner_logaction_48.png",//
             flags = "")
public class TaskPlannerLogActionServerPlugin implements ServerPlugin {

    /**
     * The logger of the server component.
     */
    public final static Logger LOGGER = LogManager.getLogger("Task Planner");

    /**
     * Access to the ConfigStructure message bundle of this plugin.
     */
    public final static I18nMessages MSG =
            new I18nMessages("com.inet.taskplanner.logaction.structure.i18n.ConfigStructure", TaskPlannerLogActionServerPlugin.class);

    @Override
    public void registerExtension(ServerPluginManager spm) {
        // The factory is registered under the ResultActionFactory type, so the task planner finds
        // the log action among its result action factories.
        spm.register(ResultActionFactory.class, new LogResultActionFactory());
    }

    @Override
    public void init(ServerPluginManager spm) {
        // Nothing is set up here because the plugin's only state lives in its static fields.
        ;
    }

    @Override
    public void reset() {
        ;
    }

    @Override
    public void restart() {
        ;
    }
}
