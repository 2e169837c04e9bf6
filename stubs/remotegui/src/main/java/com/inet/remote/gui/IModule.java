/*
 * Stand-in for the module interface of the web GUI host (plugin "remotegui"), which is not part of this tree.
 */
package com.inet.remote.gui;

import javax.annotation.Nonnull;

/**
 * An application module of the remote GUI. The page of the remote GUI loads the script of each registered module.
 */
public interface IModule
{
    /**
     * Returns the name of the script of this module, a combined file registered for the application key "remotegui".
     *
     * @return the resource name of the script, e.g. "sampleapplication.app.js"
     */
    @Nonnull
    String getScriptName();
}
