package com.inet.taskplanner.openweathermap;

import com.inet.classloader.I18nMessages;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.job.JobFactory;

/**
 * 
 * Entry class for the open weather map plugin.
 * 
 */
@PluginInfo(id="taskplanner.openweathermap", dependencies="taskplanner", optionalDependencies="", 
        packages="", group="samples", flags="", version="24.4.239", icon="com/inet/taskplanner/openweathermap/taskplanner_openweather_48.png")
public class TaskPlannerOpenWeatherMapServerPlugin implements ServerPlugin
{
    /**
     * The logger
     */
    public static final Logger LOGGER = LogManager.getLogger("Task Planner");

    /**
     * The {@link I18nMessages} for configuration structure.
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.taskplanner.openweathermap.structure.i18n.ConfigStructure",
                                                     TaskPlannerOpenWeatherMapServerPlugin.class);

    /**
     * Register the {@link OpenWeatherMapJobFactory}, so it can be used by the task planner.
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // One factory instance is registered under the JobFactory key, so the task planner can
        // offer the weather job; every lookup gets this same instance.
        spm.register( JobFactory.class, new OpenWeatherMapJobFactory() );
    }

    /**
     * Nothing to initialize here, since the only contribution is the factory registered above.
     */
    @Override
    public void init( ServerPluginManager spm )
    {
    }

    /**
     * This plugin keeps no state of its own, so there is nothing to reset or restart.
     */
    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
    }
}
