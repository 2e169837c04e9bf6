/*
 * Hooks the application into the remote GUI by naming the script file the GUI page loads, taken
 * from the plugin class's constant.
 */
package com.inet.application.currenttime;

import com.inet.remote.gui.IModule;

/**
 * The module of the "Current Time" application in the remote GUI. The page of the remote GUI loads its script, which
 * shows the server time that {@link SampleApplicationHandler} answers.
 */
public class SampleApplicationModule implements IModule {

  @Override
  public String getScriptName() {
    return SampleApplicationServerPlugin.APPLICATION_SPECIFIC_JS;
  }
}
