package com.inet.file;

import com.inet.plugin.ServerPluginManager;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * This class registers simple JavaScript files for a plugin.
 */
public class JavaScriptModule
{
    /**
     * Register one JavaScript file for the application "remotegui". The resource is loaded relative to the given
     * class and registered under the file name of the resource.
     *
     * @param spm the plugin manager to use
     * @param pluginClass class used to load the resource
     * @param sourcePath name of the JavaScript resource relative to the class
     */
    public static void registerJavaScriptModule( ServerPluginManager spm, @Nonnull Class<?> pluginClass, @Nonnull String sourcePath )
    {
        // If the resource is not found, add throws NullPointerException and nothing is registered.
        FileCombiner.CombinedFile cf = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );

        // load the resource with the class of the plugin
        URL url = cf.add( pluginClass, sourcePath );
        // register it under the last segment of its path
        String[] segments = url.getPath().split( "/" );
        // split drops trailing empty strings, so a path like /a/b/repository.js gives
        // "repository.js".
        String fileName = segments[segments.length - 1]; // e.g. repository.js
        // This uses prio 0 and no language. Two plugins registering the same file name for
        // "remotegui" are merged into one resource.
        CombinedFileDescription combinedlib = new CombinedFileDescription( "remotegui", fileName, cf );
        spm.register( CombinedFileDescription.class, combinedlib );
    }
}
