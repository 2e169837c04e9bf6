/*
 * Gathers and caches, once per application key, the configuration structure providers for one
 * application. The constructor stores the key, context path and manager. getStructureProviders
 * fills a static map shared by all instances, so every instance with the same key gets the same
 * list. That list holds three core providers first, then the plugin providers whose application
 * key equals this key. Subclasses supply the remaining ConfigurationProvider methods.
 */
package com.inet.config.provider;

import com.inet.config.ConfigurationManager;
import com.inet.config.structure.core.CoreComponentsStructureProvider;
import com.inet.config.structure.core.CoreSecurityStructureProvider;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implement this class to provide information and handling methods for configuration requests of a specific
 * application.
 */
public abstract class CustomConfigurationProvider implements ConfigurationProvider {

    /**
     * Static cache from application key to its provider list; the shown code only reads and puts
     * entries, so the first list built for a key is kept for the life of the class.
     */
    private static Map<String, List<ConfigStructureProvider>> structureProvidersByKey = new ConcurrentHashMap<>();

    private ConfigurationManager configurationManager;
    private String contextPath;
    private String applicationKey;

    /**
     * @param applicationKey  the key of the application to manage.
     * @param contextPath     the context path used to get the configuration. Can be null
     * @param configurationManager the {@link ConfigurationManager}
     */
    public CustomConfigurationProvider( String applicationKey, String contextPath, ConfigurationManager configurationManager )
    {
        // The key is required because it is later used as a ConcurrentHashMap key, which rejects
        // null, and as the receiver of equals during filtering.
        if(applicationKey == null) {
            throw new IllegalArgumentException("The application key must not be null");
        }
        this.applicationKey = applicationKey;
        this.contextPath = contextPath;
        this.configurationManager = configurationManager;
    }

    @Override
    public ConfigurationManager getConfigurationManager()
    {
        return configurationManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ConfigStructureProvider> getStructureProviders()
    {
        // Double-checked lookup: the lock-free read serves the common case, and the lock below is
        // only taken when no list exists yet.
        List<ConfigStructureProvider> structureProviders = structureProvidersByKey.get( applicationKey );
        if( structureProviders == null )
        {
            synchronized( CustomConfigurationProvider.class )
            {
                // Re-reading under the class lock keeps two threads that both saw null from each
                // building and storing its own list.
                structureProviders = structureProvidersByKey.get( applicationKey );
                if( structureProviders == null )
                {
                    structureProviders = new ArrayList<>();
                    for( ConfigStructureProvider provider : ServerPluginManager.getInstance().get( ConfigStructureProvider.class ) )
                    {
                        // Plugin providers with a null or different application key are skipped;
                        // for example, plugins A("x"), B(null) and C("x") with key "x" keep A and
                        // C.
                        if(applicationKey.equals(provider.getApplicationKey())) {
                            structureProviders.add( provider );
                        }
                    }

                    // Core providers are inserted at indices 0 to 2 after filtering, so the "x"
                    // example yields System, Security, Components, A, C.
                    structureProviders.add( 0, CoreSystemStructureProvider.INSTANCE );
                    structureProviders.add( 1, CoreSecurityStructureProvider.INSTANCE );
                    structureProviders.add( 2, new CoreComponentsStructureProvider() );

                    // The list is put into the map only after it is fully built, so readers
                    // outside the lock never see a partial list.
                    structureProvidersByKey.put( applicationKey, structureProviders );
                }
            }
        }
        return structureProviders;
    }

    @Override
    public String getContextPath()
    {
        return contextPath;
    }

    @Override
    public String getApplicationKey()
    {
        return applicationKey;
    }
}
