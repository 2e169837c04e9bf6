package com.inet.plugin;

/**
 * Code that runs only if a plugin is loaded.
 * 
 * @see ServerPluginManager#runIfPluginLoaded(String, java.util.function.Supplier)
 */
public interface Executable
{
    /**
     * Runs the code.
     */
    void execute();
}
