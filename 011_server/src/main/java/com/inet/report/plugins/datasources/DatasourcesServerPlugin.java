/*
 * Plugin entry point of data source management. When the class is initialized, its static fields
 * add a permission and load two message bundles. registerExtension hands the Web API extension to
 * the plugin manager and adds the driver list help pages only if the help plugin is loaded. The
 * plugin keeps no running state, so init, reset and restart do nothing. isRestricted is the shared
 * rule that list entries use to mark read-only sources.
 */
package com.inet.report.plugins.datasources;

import com.inet.classloader.I18nMessages;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.plugins.datasources.server.help.DriverListHelpContentProcessor;
import com.inet.report.plugins.datasources.server.webapi.DatasourcesWebAPIExtension;

import javax.annotation.Nonnull;

/**
 * The server part of the data source manager: the Web API "datasources" (list, import, export, details and
 * validation of the data sources), their search, and with the help the pages of the JDBC drivers.
 */
@PluginInfo( id = "datasource", version = "24.4.239", group = "reporting", dependencies = "reporting", optionalDependencies = "help", icon = "com/inet/report/plugins/datasources/client/images/datasources_48.png" )
public class DatasourcesServerPlugin implements ServerPlugin
{
    /**
     * Permission to manage the data sources.
     */
    public static final Permission   PERMISSION_DATASOURCES = SystemPermissionManager.add( "datasources", "administration", null, 6600, false, DatasourcesServerPlugin.class );

    /**
     * The messages of the server part.
     */
    public static final I18nMessages MSG                    = new I18nMessages( "com.inet.report.plugins.datasources.server.i18n.LanguageResources", DatasourcesServerPlugin.class );

    /**
     * The messages of the configuration: the names of the driver properties and their groups.
     */
    public static final I18nMessages CONFIG_MSG             = new I18nMessages( "com.inet.report.plugins.datasources.structure.i18n.ConfigStructure", DatasourcesServerPlugin.class );

    /**
     * Tells whether a data source is read only: the scopes 4 and 6.
     *
     * @param datasource the data source
     * @return true if it can not be changed
     */
    public static boolean isRestricted( @Nonnull DataSourceConfiguration datasource )
    {
        // Only scopes 4 and 6 count as read only; every other scope value, unknown ones included,
        // counts as changeable.
        return datasource.getScope() == 4 || datasource.getScope() == 6;
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Every data source request arrives through this Web API extension, so it must be
        // registered while the plugins are being set up.
        spm.register( WebAPIExtension.class, new DatasourcesWebAPIExtension() );
        // The driver help pages are registered only when the optional help plugin is present,
        // which matches optionalDependencies; without that plugin everything else still works.
        spm.runIfPluginLoaded( "help", () -> () -> DriverListHelpContentProcessor.register( spm ) );
    }

    @Override
    public void init( ServerPluginManager spm )
    {
        // nothing to start
    }

    @Override
    public void reset()
    {
        // nothing to stop
    }

    @Override
    public void restart()
    {
        // nothing to start
    }
}
