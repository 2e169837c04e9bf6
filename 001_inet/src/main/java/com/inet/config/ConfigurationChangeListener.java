package com.inet.config;

import java.util.EventListener;

/**
 * Listener for changes of configurations.
 */
public interface ConfigurationChangeListener extends EventListener
{

    /**
     * A configuration was changed.
     * @param event the event
     */
    void configurationChanged( ConfigurationChangeEvent event );
}
