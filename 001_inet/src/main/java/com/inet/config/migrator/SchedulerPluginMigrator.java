/*
 * Adds taskplanner and taskplanner.reporting as activated plugins when the activated-plugins JSON
 * enables scheduler and has no taskplanner entry, then logs the new value.
 */
package com.inet.config.migrator;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Activates the taskplanner plugin if the scheduler plugin was activated.
 */
@SuppressWarnings("unused")
public class SchedulerPluginMigrator implements ConfigurationMigrator
{

    @Override
    public void migrate( Configuration configuration )
    {
        String activatedFeaturesString = configuration.get( ConfigKey.PLUGINS_ACTIVATED.getKey() );
        // Plain substring checks avoid parsing when the JSON cannot need the change. The parsed
        // map is checked again below, because a substring match does not prove there is an enabled
        // scheduler key.
        if( activatedFeaturesString != null && activatedFeaturesString.contains( "scheduler" )
            && !activatedFeaturesString.contains( "taskplanner" ) )
        {
            Map<String, Boolean> activiatedMap;
            try
            {
                activiatedMap = new Json().fromJson( activatedFeaturesString, Map.class );
            }
            catch( RuntimeException e )
            {
                // An unparsable value leaves an empty map, which fails the check below, so the
                // stored setting is not touched.
                activiatedMap = new HashMap<>();
                LogManager.getConfigLogger().error( e );
            }

            if( Boolean.TRUE.equals( activiatedMap.get( "scheduler" ) ) && activiatedMap.get( "taskplanner" ) == null )
            {
                activiatedMap.put( "taskplanner", Boolean.TRUE );
                activiatedMap.put( "taskplanner.reporting", Boolean.TRUE );

                String newActivations = new Json().toJson( activiatedMap );
                configuration.put( ConfigKey.PLUGINS_ACTIVATED.getKey(), newActivations );

                LogManager.getConfigLogger().info( "Migrate scheduler plugin: " + newActivations );
            }
        }
    }

}
