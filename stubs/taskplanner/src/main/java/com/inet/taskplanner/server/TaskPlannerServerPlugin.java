/*
 * Stand-in for the task planner host (plugin "taskplanner"), which is not part of this tree: plugins register job and
 * result action factories, and a user runs a task through the servlet of this stand-in.
 */
package com.inet.taskplanner.server;

import com.inet.http.PluginServlet;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * The plugin of the task planner.
 */
@PluginInfo( id = "taskplanner", version = "24.4.239", group = "system",
             packages = { "com.inet.taskplanner.server.api.job", "com.inet.taskplanner.server.api.action" } )
public class TaskPlannerServerPlugin implements ServerPlugin
{
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        spm.register( PluginServlet.class, new TaskPlannerServlet() );
    }

    @Override
    public void init( ServerPluginManager spm )
    {
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
    }
}
