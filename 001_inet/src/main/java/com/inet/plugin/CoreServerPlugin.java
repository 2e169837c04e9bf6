package com.inet.plugin;

import com.inet.config.recovery.RecoveryLauncher;

/**
 * A server plugin that provides the core of the server runtime. It is always loaded and never filtered or
 * deactivated.
 */
public interface CoreServerPlugin extends ServerPlugin
{
    /**
     * Called once before the plugin directories are read, in the REGISTER state.
     * 
     * @param description the description of this core plugin
     */
    void preInit( ServerPluginDescription description );

    /**
     * Get the configuration that is used if no other configuration is selected.
     * 
     * @return the configuration in the form "System/&lt;name&gt;" or "User/&lt;name&gt;"
     */
    String getDefaultConfig();

    /**
     * Get the launcher of the Recovery Manager for this core.
     * 
     * @return the launcher
     */
    RecoveryLauncher getRecoveryLauncher();
}
