/*
 * Base class for groups of settings that are reread together. The constructor registers the group
 * as a listener, and configurationChanged passes events about the current configuration to the
 * subclass's valuesChanged, filtering modification events by the given keys. Unlike ConfigValue,
 * nothing is read at construction time.
 */
package com.inet.config;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * A group of values of the current configuration that is informed when one of its keys, or any key if none is given,
 * changes.
 */
public abstract class ConfigValues implements ConfigurationChangeListener
{

    private final ConfigKey[] keys;

    /**
     * Creates a group for the given keys.
     * @param keys the keys
     */
    public ConfigValues( @Nonnull ConfigKey... keys )
    {
        this.keys = keys;
        ConfigurationManager.getInstance().addConfigurationChangeListener( this );
    }

    /**
     * Creates a group that is informed about every change.
     */
    public ConfigValues()
    {
        // An empty key array turns off the key filter in configurationChanged, so every event
        // about the current configuration passes.
        this( new ConfigKey[0] );
    }

    /**
     * Calls {@link #valuesChanged(Configuration)} if the current configuration or one of the keys has changed.
     * @param event the event
     */
    @Override
    public void configurationChanged( ConfigurationChangeEvent event )
    {
        if( !event.isCurrent() )
        {
            return;
        }
        // Example: with keys [x], a modification of [y, z] returns, while a modification of [x] or
        // any event that is not a modification passes.
        if( keys.length > 0 && event instanceof ConfigurationModificationEvent
            && Arrays.stream( keys ).noneMatch( key -> ((ConfigurationModificationEvent)event).getKeys().contains( key.getKey() ) ) )
        {
            return;
        }
        // The subclass gets the configuration from the event to read its values from.
        valuesChanged( event.getConfiguration() );
    }

    /**
     * Reads the values again.
     * @param configuration the current configuration
     */
    protected abstract void valuesChanged( @Nonnull Configuration configuration );
}
