/*
 * Registers this plugin's web client resources with the plugin manager: a script in the remotegui
 * combined file "remotegui.lib.js", a stylesheet in its combined "defaulttheme.css", and a less
 * resource only when the theme plugin is loaded. The other lifecycle methods do nothing.
 */
package com.inet.application.embedded;

import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.plugins.theme.server.ThemeResource;

import java.net.URL;

/**
 * The plugin class
 */
@PluginInfo(id = "application.embedded", flags = "core", packages = "", dependencies = "remotegui", 
            optionalDependencies = "theme", icon = "com/inet/application/embedded/embeddeded_48.png",
            group = "samples", version = "24.4.239")
public class EmbeddedServerPlugin implements ServerPlugin {

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager spm) {
        //no API used
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager spm) {
        //register js extension
        FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8", new URL[0]);
        // The script path is relative to this class, so it is looked up beside the class's
        // package.
        combinedFile.add(getClass(), "webgui/embeddedMode.js");
        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 10000, "remotegui.lib.js", combinedFile));


        // register less text
        if (spm.isPluginLoaded("theme")) {
            // Keep every ThemeResource use inside this check, because theme is only an optional
            // dependency. getResource resolves the path against this class's package and returns
            // null if the file is absent.
            spm.register(ThemeResource.class, new ThemeResource(100, "remotegui", getClass().getResource("webgui/embeddedMode.less")));
        }

        //register css
        combinedFile = new FileCombiner.CombinedFile("text/css; charset=utf-8", new URL[0]);
        // A new CombinedFile is built because the first one carries the JavaScript content type.
        combinedFile.add(getClass(), "webgui/embeddedMode.css");
        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 100, "defaulttheme.css", combinedFile));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        //no API used
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {
        //no API used
    }
}
