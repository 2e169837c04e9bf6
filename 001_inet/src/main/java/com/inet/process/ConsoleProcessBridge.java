/*
 * Starts the process bridge by setting aside the real standard output and sending System.out to
 * standard error. It then loads the core plugin description and adds the plugins named in the last
 * argument to the configured activation map. A filter hides the webserver, remotegui and help
 * plugins, and the plugin manager is initialized. The saved output stream and System.in are
 * registered with the manager. Any failure is printed to standard error, answered on the saved
 * output as a JSON-RPC error, and rethrown.
 */
package com.inet.process;

import com.inet.classloader.BaseLocator;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;
import com.inet.logging.CoreLoggers;
import com.inet.logging.LogManager;
import com.inet.plugin.PluginFilter;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

/**
 * Starter class for the console process bridge.
 */
public class ConsoleProcessBridge
{

    /**
     * Starts the {@link ConsoleProcessBridge}.
     * 
     * @param args the start arguments
     * @throws Exception server loading errors
     */
    public static void main( String[] args )
        throws Exception
    {
        // Captured before the redirect, so this stays the only handle to the real output once
        // System.out points at standard error.
        PrintStream orgStdOut = System.out;
        try
        {
            // redirect all printing, as the original output is used by the bridge
            System.setOut( System.err );

            ServerPluginManager manager = ServerPluginManager.getInstance();
            ServerPluginDescription mainPlugin = manager.loadCoreServerPluginDescriptionForServerStart( null );

            CoreLoggers.addLoggers( "processbridge" );

            LogManager.getLogger( "processbridge" );

            ConfigurationManager configManager = ConfigurationManager.getInstance();
            // Names from the argument are put as true, overriding any configured value for that
            // id; plugins not named keep their configured state.
            Map<String, Boolean> plugins = ConfigKey.PLUGINS_ACTIVATED.getCurrent();
            // The last argument is a comma-separated list of plugin ids, after an optional mode. No
            // args throw here and end up as a JSON-RPC error.
            String[] activePlugins = args[args.length - 1].split( "," );
            for( String plugin : activePlugins )
            {
                plugins.put( plugin, true );
            }
            manager.setActived( plugins );
            // The saved original stream is registered here, not System.out, which now writes to
            // standard error.
            manager.register( OutputStream.class, orgStdOut );
            manager.register( InputStream.class, System.in );
            manager.setPluginFilter( new PluginFilter()
            {

                @Override
                public boolean accept( ServerPluginDescription plugin )
                {
                    // Only these three ids are rejected; every other plugin passes the filter.
                    switch( plugin.getId() )
                    {
                        case "webserver":
                        case "remotegui":
                        case "help":
                            return false;
                    }
                    return true;
                }
            } );
            manager.init( mainPlugin );

            configManager.setCurrent( null );
            // Checked after init, so a processbridge plugin that failed to load becomes an
            // exception carrying its load error and the plugins directory.
            if( !manager.isPluginLoaded( "processbridge" ) )
            {
                throw new IllegalStateException(
                    "processbridge.zip plugin not loaded: " + manager.getPluginLoadError( "processbridge" ) +
                        "\n\tplugins directory: " + BaseLocator.getBaseDirectory().createChild( "plugins" ) );
            }
        }
        catch( Throwable t )
        {
            t.printStackTrace( System.err );
            // Write a JSON-RPC error as answer
            String msg = new Json().toJson( t.toString() );
            StringWriter writer = new StringWriter();
            t.printStackTrace( new PrintWriter( writer ) );
            String stack = new Json().toJson( writer.toString() );
            // Message and stack trace are JSON-encoded first, so quotes and newlines stay valid
            // inside this hand-built object; -32603 is the JSON-RPC internal error code, and id is
            // null because no request id is known.
            orgStdOut.println( "{\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32603,\"message\":" + msg + ",\"data\":" + stack
                + "}, \"id\": null}" );
            // Rethrown after the answer is written, so main still fails with the original error.
            throw t;
        }
    }

}
