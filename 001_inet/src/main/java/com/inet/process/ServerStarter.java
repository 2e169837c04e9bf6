/*
 * Entry point: ProcessStarter decides whether this process only watches a server sub process. If
 * it does not, this process is the server: it initializes the plugin manager from the core
 * plugin's description and then blocks.
 */
package com.inet.process;

import com.inet.plugin.InetcoreServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * Starts the server. The process started by the user only watches the server, which runs in a sub process and is
 * started again if it exits with the restart code. The server reads the plugins of the folder "plugins" beside the
 * folder of the core jar and runs until the process is stopped.
 */
public class ServerStarter
{
    /**
     * Starts the server.
     * 
     * @param args the arguments, passed on to the sub process
     * @throws Exception if the server can't be started
     */
    public static void main( String[] args ) throws Exception
    {
        String corePluginId = "inetcore";
        // The core plugin's default config and the id "inetcore" go to ProcessStarter; a true
        // result means this process is the watcher and has nothing more to do here.
        if( ProcessStarter.start( ServerStarter.class, args, new InetcoreServerPlugin().getDefaultConfig(), corePluginId ) )
        {
            // the server runs in the sub process
            return;
        }
        ServerPluginManager manager = ServerPluginManager.getInstance();
        // The following join makes the main thread wait for its own end, which never comes, so
        // only stopping the process ends the server.
        manager.init( manager.loadCoreServerPluginDescriptionForServerStart( corePluginId ) );
        // the server runs until the process is stopped
        Thread.currentThread().join();
    }
}
