/*
 * Stand-in for the task planner host (plugin "taskplanner"), which is not part of this tree: runs a task with jobs
 * and result actions of the registered factories.
 */
package com.inet.taskplanner.server;

import com.inet.annotations.JsonData;
import com.inet.http.PluginServlet;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobFactory;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Runs a task posted to "/taskplanner" as JSON: {"jobs":[{"type":"&lt;job factory&gt;", ...properties}],
 * "actions":[{"type":"&lt;result action factory&gt;", ...properties}]}. All jobs run in their order, then every
 * action handles the results of all jobs. The answer is the results as JSON, or status 400 with the message if a job
 * or action is unknown or its properties are not valid.
 */
public class TaskPlannerServlet implements PluginServlet
{

    /**
     * The task as posted.
     */
    @JsonData
    private static class TaskDefinition
    {
        private List<Map<String, String>> jobs    = new ArrayList<>();

        private List<Map<String, String>> actions = new ArrayList<>();
    }

    @Override
    public void init( ServletConfig config ) throws ServletException
    {
    }

    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        TaskDefinition task = new Json().fromJson( request.getInputStream(), TaskDefinition.class );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        List<Job> jobs = new ArrayList<>();
        List<ResultAction> actions = new ArrayList<>();
        try
        {
            for( Map<String, String> properties : task.jobs )
            {
                JobFactory factory = spm.getOptionalInstanceByName( JobFactory.class, getType( properties ) );
                if( factory == null )
                {
                    throw new IllegalArgumentException( "Unknown job: " + properties.get( "type" ) );
                }
                factory.validate( properties );
                jobs.add( factory.createInstanceFrom( properties ) );
            }
            for( Map<String, String> properties : task.actions )
            {
                ResultActionFactory factory = spm.getOptionalInstanceByName( ResultActionFactory.class, getType( properties ) );
                if( factory == null )
                {
                    throw new IllegalArgumentException( "Unknown action: " + properties.get( "type" ) );
                }
                factory.validate( properties );
                actions.add( factory.createInstanceFrom( properties ) );
            }
        }
        catch( IllegalArgumentException e )
        {
            response.sendError( HttpServletResponse.SC_BAD_REQUEST, e.getMessage() );
            return;
        }

        List<Map<String, String>> results = new ArrayList<>();
        try
        {
            for( Job job : jobs )
            {
                results.addAll( job.run() );
            }
            for( ResultAction action : actions )
            {
                action.handle( results );
            }
        }
        catch( Exception e )
        {
            throw new ServletException( e );
        }
        response.setContentType( "application/json; charset=utf-8" );
        new Json().toJson( results, response.getOutputStream() );
    }

    /**
     * Returns the type of a job or action, the property "type".
     *
     * @param properties the properties with the type
     * @return the type, an empty string if none is given
     */
    @Nonnull
    private static String getType( @Nonnull Map<String, String> properties )
    {
        String type = properties.get( "type" );
        return type == null ? "" : type;
    }

    @Override
    public void destroy()
    {
    }

    @Override
    public String getPathSpec()
    {
        return "/taskplanner";
    }
}
