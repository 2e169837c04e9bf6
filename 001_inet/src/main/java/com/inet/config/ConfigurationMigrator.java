package com.inet.config;

/**
 * Converts old values of a configuration into the current form.
 */
public interface ConfigurationMigrator
{

    /**
     * Migrates the configuration in place.
     * @param configuration a writable, non-empty configuration
     */
    void migrate( Configuration configuration );
}
