/*
 * Keeps one typed configuration value up to date. The constructor registers the object as a change
 * listener and reads the value once; configurationChanged reads it again for events about the
 * current configuration, and for modification events only when this key is among the changed keys.
 * A read goes refresh, getConfiguration, the default-aware get, setValue and convert, and
 * subclasses may override the last three. The value is volatile, so get sees the latest refresh
 * without a lock.
 */
package com.inet.config;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The value of a {@link ConfigKey} in the current configuration, converted to its type and refreshed on every change
 * of the key.
 *
 * @param <T> the type of the value
 */
public class ConfigValue<T> implements ConfigurationChangeListener
{

    @Nonnull
    private final ConfigKey key;

    /**
     * Null when the configuration has no value and the key has no default.
     */
    private volatile T      value;

    /**
     * Creates the value and reads it from the current configuration.
     * @param key the key
     */
    public ConfigValue( @Nonnull ConfigKey key )
    {
        this.key = key;
        // Registration comes before the first read, so a change made after registration still
        // triggers a refresh instead of being missed.
        ConfigurationManager.getInstance().addConfigurationChangeListener( this );
        refresh();
    }

    /**
     * @return the current value
     */
    public T get()
    {
        return value;
    }

    /**
     * @return the key
     */
    public @Nonnull ConfigKey getKey()
    {
        return key;
    }

    /**
     * Returns the configuration that the value is read from.
     * @return the current configuration
     */
    protected @Nonnull Configuration getConfiguration()
    {
        return ConfigurationManager.getInstance().getCurrent();
    }

    /**
     * Converts the stored string to the value.
     * @param strValue the stored string
     * @return the value
     * @throws IllegalArgumentException if it can not be converted
     */
    protected Object convert( @Nonnull String strValue ) throws IllegalArgumentException
    {
        return key.convert( strValue );
    }

    /**
     * Sets a new value from the stored string.
     * @param strValue the stored string or null
     * @throws IllegalArgumentException if it can not be converted
     */
    @SuppressWarnings( "unchecked" )
    protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
    {
        // The cast is unchecked, so the type of the converted object is not tested at this point.
        value = strValue == null ? null : (T)convert( strValue );
    }

    /**
     * Reads the value again if the current configuration or this key has changed.
     * @param event the event
     */
    @Override
    public void configurationChanged( ConfigurationChangeEvent event )
    {
        if( !event.isCurrent() )
        {
            return;
        }
        // Events of other kinds, such as a new current configuration, always refresh. Example: a
        // modification of keys [a, b] with this key c returns without reading.
        if( event instanceof ConfigurationModificationEvent && !((ConfigurationModificationEvent)event).getKeys().contains( key.getKey() ) )
        {
            return;
        }
        refresh();
    }

    /**
     * Reads the value from the current configuration. Synchronized, so that a value read before a change of the current
     * configuration can not overwrite the value read after the change.
     */
    private synchronized void refresh()
    {
        // convert runs before the assignment, so if it throws IllegalArgumentException the old
        // value stays and the exception reaches the constructor or the event dispatcher.
        setValue( getConfiguration().get( key ) );
    }
}
