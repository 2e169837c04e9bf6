/*
 * Change event that also carries the names of the changed keys; ConfigValue and ConfigValues use
 * that list to skip changes to keys they do not hold. The short constructor sets the type to
 * MODIFIED (2), and the long one allows another type together with a key list.
 */
package com.inet.config;

import java.util.List;

/**
 * Event about changed values of a configuration.
 */
public class ConfigurationModificationEvent extends ConfigurationChangeEvent
{

    /** The type of a modification of values. */
    public static final int MODIFIED = 2;

    /**
     * Listeners call contains on this list, so it must not be null for events sent to ConfigValue
     * or ConfigValues.
     */
    private final List<String> keys;

    /**
     * Creates an event for modified values.
     * @param configuration the changed configuration
     * @param current true, if it is the current configuration
     * @param keys the changed keys
     */
    public ConfigurationModificationEvent( Configuration configuration, boolean current, List<String> keys )
    {
        // Sets the type to MODIFIED, so the event counts as a change of values.
        this( configuration, current, keys, MODIFIED );
    }

    /**
     * Creates an event.
     * @param configuration the changed configuration
     * @param current true, if it is the current configuration
     * @param keys the changed keys
     * @param type the type of the change
     */
    public ConfigurationModificationEvent( Configuration configuration, boolean current, List<String> keys, int type )
    {
        super( configuration, current, type );
        this.keys = keys;
    }

    /**
     * @return the changed keys
     */
    public List<String> getKeys()
    {
        return keys;
    }
}
