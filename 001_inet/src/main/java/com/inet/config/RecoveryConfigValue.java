/*
 * Reads a configuration value from the configuration that the recovery manager names while
 * recovery mode is on, and from the usual configuration otherwise. getConfiguration picks the
 * source, and configurationChanged uses it to refresh the value.
 */
package com.inet.config;

import com.inet.config.setup.FullConfigurationNameParser;

import javax.annotation.Nonnull;

/**
 * A {@link ConfigValue} that the recovery manager reads from the configuration it works on, not from its own temporary
 * configuration.
 *
 * @param <T> the type of the value
 */
public class RecoveryConfigValue<T> extends ConfigValue<T>
{

    /**
     * Creates the value and reads it.
     * @param key the key
     */
    public RecoveryConfigValue( @Nonnull ConfigKey key )
    {
        super( key );
    }

    /**
     * In recovery mode the configuration that the recovery manager works on, else the current configuration.
     * @return the configuration
     */
    @Override
    protected @Nonnull Configuration getConfiguration()
    {
        if( ConfigurationManager.isRecoveryMode() )
        {
            // The full name is split into scope and name; if it can't be parsed or no such
            // configuration exists, config is null and the normal configuration is used.
            Configuration config = new FullConfigurationNameParser().parseFullConfigName( ConfigurationManager.getRecoveryConfiguration() )
                            .map( info -> ConfigurationManager.getInstance().get( info.scope(), info.name() ) ).orElse( null );
            if( config != null )
            {
                return config;
            }
        }
        return super.getConfiguration();
    }

    /**
     * In recovery mode every change can concern the configuration of the recovery manager, so the value is read again.
     * @param event the event
     */
    @Override
    public void configurationChanged( ConfigurationChangeEvent event )
    {
        if( ConfigurationManager.isRecoveryMode() )
        {
            // The event is not inspected: any change triggers a fresh read, since it may touch the
            // recovery target.
            setValue( getConfiguration().get( getKey() ) );
        }
        else
        {
            super.configurationChanged( event );
        }
    }
}
