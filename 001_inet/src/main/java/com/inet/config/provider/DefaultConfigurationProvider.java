/*
 * Supplies the site-wide configuration structure for any structure provider that has no
 * application key. getAllStructureProviders builds one static list of these, with the three core
 * providers first, under a lock. getStructureProviders then filters that list per instance by each
 * provider's required permissions and keeps the result. The context path and application key are
 * null here. The manager, recovery and scope methods pass straight through to
 * ConfigurationManager.
 */
package com.inet.config.provider;

import com.inet.config.ConfigurationManager;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.core.CoreComponentsStructureProvider;
import com.inet.config.structure.core.CoreSecurityStructureProvider;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Default implementation to manage the site wide configuration. Access rights are checked with the required
 * permissions of each {@link ConfigStructureProvider}.
 */
public class DefaultConfigurationProvider implements ConfigurationProvider {

    /**
     * Static list shared by all instances, built lazily by getAllStructureProviders.
     */
    private static List<ConfigStructureProvider> allStructureProviders;
    /**
     * Per-instance cache of the permission-filtered list, set on the first call to
     * getStructureProviders.
     */
    private List<ConfigStructureProvider> structureProviders;

    @Override
    public ConfigurationManager getConfigurationManager()
    {
        // Returns the global ConfigurationManager rather than a stored one, so every instance uses
        // the same manager.
        return ConfigurationManager.getInstance();
    }

    /**
     * @return a list of all {@link ConfigStructureProvider} that are not limited to a application.
     */
    @Override
    public List<ConfigStructureProvider> getStructureProviders()
    {
        // A local copy is read so the null check and the return use the same value.
        List<ConfigStructureProvider> structureProviders = this.structureProviders;
        if( structureProviders == null )
        {
            // Permissions are checked only when this instance first builds its list; later calls
            // return the cached result, so a later change in access is not reflected for this
            // instance.
            structureProviders = getAllStructureProviders().stream().filter( provider -> {
                return SystemPermissionChecker.checkAccess( provider.getRequiredPermissions() );
            } ).collect( Collectors.toList() );
            this.structureProviders = structureProviders;
        }
        return structureProviders;
    }

    /**
     * Get all {@link ConfigStructureProvider} that are not limited to a application
     *
     * @return the result
     */
    public static @Nonnull List<ConfigStructureProvider> getAllStructureProviders()
    {
        // Lazy double-checked initialization; the lock taken below is the ConfigStructure class
        // object, not this class.
        List<ConfigStructureProvider> structureProviders = allStructureProviders;
        if( structureProviders == null )
        {
            synchronized( ConfigStructure.class )
            {
                // Checked again under the lock so only the first thread to get here builds the
                // list.
                if( allStructureProviders == null )
                {
                    structureProviders = new ArrayList<>();
                    for( ConfigStructureProvider provider : ServerPluginManager.getInstance().get( ConfigStructureProvider.class ) )
                    {
                        // Only providers bound to no application are site-wide; providers with a
                        // key are served by CustomConfigurationProvider instead.
                        if(provider.getApplicationKey() == null) {
                            structureProviders.add( provider );
                        }
                    }

                    // The core System, Security and Components providers always take the first
                    // three positions, ahead of any plugin provider.
                    structureProviders.add( 0, CoreSystemStructureProvider.INSTANCE );
                    structureProviders.add( 1, CoreSecurityStructureProvider.INSTANCE );
                    structureProviders.add( 2, new CoreComponentsStructureProvider() );
                    // The static field is assigned only after the list is complete.
                    allStructureProviders = structureProviders;
                }
                else
                {
                    // Another thread built the list while this one waited for the lock, so that
                    // list is reused.
                    structureProviders = allStructureProviders;
                }
            }
        }
        return structureProviders;
    }

    /**
     * note that contextPath is always null
     */
    @Override
    public String getContextPath()
    {
        // The site-wide configuration is not bound to any context path.
        return null;
    }

    /**
     * note that applicationKey is always null
     */
    @Override
    public String getApplicationKey()
    {
        // A null key marks the site-wide scope, matching the null-key filter in
        // getAllStructureProviders.
        return null;
    }

    @Override
    public String getRecoveryConfiguration()
    {
        // The recovery and scope methods below delegate to static ConfigurationManager methods and
        // keep no state of their own.
        return ConfigurationManager.getRecoveryConfiguration();
    }

    @Override
    public boolean isRecoveryMode()
    {
        return ConfigurationManager.isRecoveryMode();
    }

    @Override
    public String getScopeName( int scope )
    {
        return ConfigurationManager.getScopeName( scope );
    }

    @Override
    public boolean isReadable( int scope )
    {
        return ConfigurationManager.isReadable( scope );
    }

    @Override
    public boolean isWriteable( int scope )
    {
        return ConfigurationManager.isWriteable( scope );
    }

}
