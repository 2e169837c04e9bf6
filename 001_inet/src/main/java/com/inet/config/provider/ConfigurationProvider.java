package com.inet.config.provider;

import com.inet.config.ConfigurationManager;
import com.inet.config.structure.provider.ConfigStructureProvider;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This interface is a packaging of the different properties that are set in the application server.
 */
public interface ConfigurationProvider
{

    /**
     * @return configuration manager for this configuration
     */
    public ConfigurationManager getConfigurationManager();

    /**
     * @return the context path or null if whe have an unknown context path e.g. for use as standalone version
     */
    @Nullable
    public String getContextPath();

    /**
     * Get a key that is used to identify the application instance.
     *
     * @return the application key.
     */
    @Nullable
    public String getApplicationKey();

    /**
     * @return the transient recovery configuration if one is existing, null otherwise
     */
    @Nullable
    public String getRecoveryConfiguration();

    /**
     * Normal the application is not in the recovery mode. In the recovery mode the configuration is loaded just in
     * memory and not stored on disk.
     *
     * @return true the configuration is just in memory
     */
    public boolean isRecoveryMode();

    /**
     * @param  scope a number of the scope
     * @return       the name of the scope of a part of the configuration
     */
    @Nonnull
    public String getScopeName( int scope );

    /**
     * Check if a scope is readable for the client.
     *
     * @param  scope a number of the scope
     * @return       true if readable
     */
    public boolean isReadable( int scope );

    /**
     * Check if a scope is writable for the client.
     *
     * @param  scope a number of the scope
     * @return       true if writable
     */
    public boolean isWriteable( int scope );

    /**
     * @return all structure provider
     */
    public List<ConfigStructureProvider> getStructureProviders();

}
