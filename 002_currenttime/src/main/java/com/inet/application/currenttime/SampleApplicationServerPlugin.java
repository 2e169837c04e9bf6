package com.inet.application.currenttime;

import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.http.PluginServlet;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.IModule;

/**
 * The server plugin class.
 * <p>
 * Server plugins are implemented to POJOs. Their dependencies on other services are specified in the
 * {@link PluginInfo} annotation. There is a lifecycle to simplify the setup of the service and to
 * provide a clean shutdown. Most services can ignore the lifecycle because it is fully managed by
 * the core fw and implementing only 'registerExtension' is enough.
 */
@PluginInfo(
    id = "application.currenttime",
    dependencies = "remotegui",
    group = "samples",
    version = "24.4.239",
    icon = "com/inet/application/currenttime/icon_48.png")
public class SampleApplicationServerPlugin implements ServerPlugin {

  /**
   * Package-private so other classes in this package can use the same name.
   */
  static final String APPLICATION_SPECIFIC_JS = "sampleapplication.app.js";

  @Override
  public void registerExtension(ServerPluginManager spm) {
    spm.register(IModule.class, new SampleApplicationModule());
    spm.register(PluginServlet.class, new SampleApplicationHandler());

    FileCombiner.CombinedFile combinedFile =
        new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
    // The resource is resolved relative to this class, so the script must sit in this package's
    // resource path.
    combinedFile.add(getClass(), "sampleapplication.js");
    // Registered under "remotegui", which is also the declared plugin dependency; the combined
    // script is published under APPLICATION_SPECIFIC_JS, so renaming the constant changes the
    // script's name.
    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", APPLICATION_SPECIFIC_JS, combinedFile));
  }

  @Override
  public void init(ServerPluginManager spm) {
    // Initialize your plugin. Register extension points, start threads, ...
  }

  @Override
  public void reset() {
    // Disable all that is done in registerExtension and reset the state of the plugin.
    // The plugin should be like the server is shutdown right now. Renable the plugin
    // as the server is restarted but not exited and keep all configuration data.
  }

  @Override
  public void restart() {
    // Shutdown all threads and disable all plugin access. Also remove all configuration,
    // cache and temp files. The server should be like reinstalled with this plugin

    // If the plugin stores data on another server this would be the place to
    // send a message that the plugin is deleted and no data should be stored.
  }
}
