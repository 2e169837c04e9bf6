package com.inet.config.migrator;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.logging.LogManager;

import java.util.Map;

/**
 * Moves the activation of the "chatgpt" plugin to the "ai" plugin.
 */
@SuppressWarnings("unused")
public class AiPluginMigrator implements ConfigurationMigrator
{

    /**
     * Without a stored plugin list, or when "ai" is already present, the configuration is left
     * untouched. An unreadable list is logged and also left as it is.
     */
    @Override
    public void migrate( Configuration configuration )
    {
        String activatedFeaturesString =
            configuration.get( ConfigKey.PLUGINS_ACTIVATED.getKey(), null );
        if( activatedFeaturesString != null )
        {
            try
            {
                @SuppressWarnings("unchecked")
                Map<String, Boolean> activiatedMap =
                    (Map<String, Boolean>)new Json().fromJson( activatedFeaturesString,
                                                               new JsonParameterizedType( Map.class, String.class,
                                                                                          Boolean.class ) );
                boolean enabled = !activiatedMap.containsKey( "ai" );
                if( enabled )
                {
                    // only migrate if the new key is not present yet
                    enabled = enabled && moveEntry( activiatedMap, "chatgpt", "ai" );

                    // Written only when "chatgpt" existed. For example {"chatgpt":true} becomes
                    // {"chatgpt":false,"ai":true}.
                    if( enabled )
                    {
                        configuration.put( ConfigKey.PLUGINS_ACTIVATED.getKey(),
                                           new Json().toJson( activiatedMap ) );
                    }
                }
            }
            catch( JsonException e )
            {
                LogManager.getConfigLogger().error( e );
            }
        }
    }

    /**
     * Replace a key in the map with a different key. The new key takes the value of the old key and the old key is
     * kept as disabled.
     *
     * @param  map    map
     * @param  oldKey key to be replaced
     * @param  newKey key to be added
     * @return        true if migrated
     */
    private boolean moveEntry( Map<String, Boolean> map, String oldKey, String newKey )
    {
        Boolean value = map.remove( oldKey );
        if( value == null )
        {
            return false;
        }
        else
        {
            // keep the old key, but disabled
            map.put( oldKey, Boolean.FALSE );
        }

        // With no new key the old entry is only disabled, and this still counts as migrated.
        if( newKey == null )
        {
            return true;
        }

        map.put( newKey, value );
        return true;
    }

}
