/*
 * Stand-in for the reporting host (plugin "reporting"), which is not part of this tree.
 */
package com.inet.report;

import com.inet.http.PluginServlet;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.renderer.html.viewer.HTMLViewerScriptServlet;

/**
 * The plugin of the reporting. It serves the scripts with which other plugins extend its HTML viewer, and the reports.
 */
@PluginInfo( id = "reporting", version = "24.4.239", group = "reporting", packages = "com.inet.report.renderer.html.viewer;com.inet.report",
             internal = "pdfbox.jar;pdfbox-io.jar;fontbox.jar;postgresql.jar" )
public class ReportingServerPlugin implements ServerPlugin
{
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        spm.register( PluginServlet.class, new HTMLViewerScriptServlet() );
        spm.register( PluginServlet.class, new ReportServlet() );
    }

    @Override
    public void init( ServerPluginManager spm )
    {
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
