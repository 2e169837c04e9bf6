/*
 * Holds one change to a configuration: which configuration changed, whether it is the current one,
 * and a numeric type. Listeners such as ConfigValue and ConfigValues check isCurrent first to
 * ignore changes to other configurations; type 2 is used by
 * ConfigurationModificationEvent.MODIFIED.
 */
package com.inet.config;

/**
 * Event about a changed configuration. Types: 0 current set, 1 created, 3 deleted, 4 imported, 5 copied, 6 cleared,
 * 7 default changed.
 */
public class ConfigurationChangeEvent
{

    private final Configuration configuration;

    /**
     * Set by whoever fires the event; nothing here checks it against the manager.
     */
    private final boolean       current;

    private final int           type;

    /**
     * Creates an event.
     * @param configuration the changed configuration
     * @param current true, if it is the current configuration
     * @param type the type of the change
     */
    public ConfigurationChangeEvent( Configuration configuration, boolean current, int type )
    {
        this.configuration = configuration;
        this.current = current;
        this.type = type;
    }

    /**
     * @return the changed configuration
     */
    public Configuration getConfiguration()
    {
        return configuration;
    }

    /**
     * @return true, if it is the current configuration
     */
    public boolean isCurrent()
    {
        return current;
    }

    /**
     * @return the type of the change
     */
    public int getType()
    {
        return type;
    }
}
