/*
 * Stand-in for the process bridge host (plugin "processbridge"), which is not part of this tree. Started by the
 * console process bridge, it answers JSON-RPC calls of the other process with the registered APIs.
 */
package com.inet.processbridge;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.processbridge.api.ProcessBridgeApi;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The plugin of the process bridge. If the console process bridge has registered its streams, it serves the
 * {@link ProcessBridgeApi}s of the plugins on them until the input ends.
 */
@PluginInfo( id = "processbridge", version = "24.4.239", group = "interfaces;integration", packages = "com.inet.processbridge.api" )
public class ProcessBridgeServerPlugin implements ServerPlugin
{
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
    }

    @Override
    public void init( ServerPluginManager spm )
    {
        List<InputStream> in = spm.get( InputStream.class );
        List<OutputStream> out = spm.get( OutputStream.class );
        if( in.isEmpty() || out.isEmpty() )
        {
            // not started by the console process bridge
            return;
        }
        new Thread( new ProcessBridge( in.get( 0 ), out.get( 0 ), spm.get( ProcessBridgeApi.class ) ), "ProcessBridge" ).start();
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
    }
}
