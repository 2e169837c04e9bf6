package com.inet.notification.search;

import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.notification.NotificationDispatcher;
import com.inet.notification.NotificationSettings;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.search.tokenizers.SearchTokenizer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * {@link SearchTokenizer} that maps multiple extension IDs to one token to perform a more efficient search
 */
public class NotificationSettingsTokenizer implements SearchTokenizer
{
    // names of the dispatchers for web notifications, cached on first use
    private static Set<String> webDispatcherNames;
    /**
     * Filled together with webDispatcherNames, once and without synchronization, and never
     * refreshed. Dispatchers registered later are not seen.
     */
    private static boolean hasWebDispatcher;

    /**
     * @return the keys of the generators with an active dispatcher setting, or an empty set
     */
    @Override
    public Set<String> tokens( @Nullable Object value, int searchMode )
    {
        if( value == null )
        {
            return Collections.emptySet();
        }
        // Only search mode 3 yields tokens. Every other mode gets an empty set.
        if( 3 == searchMode )
        {
            Set<String> dispatcherIds = null;
            NotificationSettings settings;
            try
            {
                Json gson = new Json();
                // The value must be a String holding NotificationSettings JSON. Any other type
                // fails the cast.
                settings = gson.fromJson( (String)value, NotificationSettings.class );
            }
            catch( JsonException e )
            {
                // invalid settings yield no tokens
                return Collections.emptySet();
            }

            if( webDispatcherNames == null )
            {
                webDispatcherNames = DynamicExtensionManager.getInstance().get( NotificationDispatcher.class ).stream()
                    .filter( dispatcher -> dispatcher.isForWebNotifications() ).map( dispatcher -> dispatcher.getExtensionName() ).collect( Collectors.toSet() );
                hasWebDispatcher = webDispatcherNames.contains( "notificationdispatcher.web" );
            }

            // entry of a NotificationGenerator
            for( Entry<String, Map<String, Boolean>> dispatcherActive : settings.getActiveStatesMap().entrySet() )
            {
                String generatorKey = dispatcherActive.getKey();
                Map<String, Boolean> map = dispatcherActive.getValue();
                if( map != null )
                {
                    // entry of a Dispatcher
                    for( Entry<String, Boolean> active : map.entrySet() )
                    {
                        if( webDispatcherNames.contains( active.getKey() ) )
                        {
                            // a web dispatcher only counts if it is the internal web dispatcher and the user has subscriptions
                            if( !hasWebDispatcher || !"notificationdispatcher.web".equals( active.getKey() ) || settings.getSubscriptions().isEmpty() )
                            {
                                continue;
                            }
                        }
                        // A generator key becomes a token once any of its non-skipped dispatchers
                        // is active. The set removes repeats.
                        if( active.getValue() )
                        {
                            // Created lazily, so settings without any active entry return the
                            // shared empty set.
                            if( dispatcherIds == null )
                            {
                                dispatcherIds = new HashSet<>();
                            }
                            dispatcherIds.add( generatorKey );
                        }
                    }
                }
            }
            if( dispatcherIds != null )
            {
                return dispatcherIds;
            }
        }
        return Collections.emptySet();
    }

}
