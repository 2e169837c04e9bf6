/*
 * Exposes the datasource Web API under the extension name "datasources": the constructor wires
 * three named handlers for listing, importing and exporting, plus a GUID-based handler set as the
 * generic one, while the remaining overrides supply help key, icon, permission and localized
 * texts. Display name and description are looked up from the plugin description with the calling
 * thread's client locale, so they follow the locale of the request being served.
 */
package com.inet.report.plugins.datasources.server.webapi;

import com.inet.http.servlet.ClientLocale;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.report.plugins.datasources.DatasourcesServerPlugin;
import com.inet.report.plugins.datasources.server.webapi.guid.DatasourceGuidRequestHandler;

import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

/**
 * Web API Extension for the Datasource webapi.
 *
 * This provides all the handlers to request datasources.
 */
public class DatasourcesWebAPIExtension extends WebAPIExtension
{
    /**
     * Creates the datasources extension for the WebAPI
     */
    public DatasourcesWebAPIExtension() {
        registerRequestHandler( new ListDatasourcesRequestHandler() );
        registerRequestHandler( new ImportDatasourcesRequestHandler() );
        registerRequestHandler( new ExportDatasourcesRequestHandler() );
        // The GUID handler is set as the generic handler instead of being registered under a fixed
        // name like the other three.
        setGenericRequestHandler( new DatasourceGuidRequestHandler() );
    }


    @Nonnull
    @Override
    public String getExtensionName()
    {
        return "datasources";
    }

    @Override
    public Permission getRequiredPermission( @Nullable HttpServletRequest httpServletRequest, @Nullable List<String> restPathElements )
    {
        // Both arguments are ignored, so every request and path under this extension yields the
        // same permission.
        return DatasourcesServerPlugin.PERMISSION_DATASOURCES;
    }

    @Override
    public String getHelpPageKey()
    {
        return "datasources.api";
    }

    @Override
    public URL getIconURL()
    {
        return DatasourcesServerPlugin.class.getResource( "client/images/datasources_48.png" );
    }

    @Override
    public String extensionDisplayName() {
        return ServerPluginManager.getInstance().getPluginDescription( "datasource" ).getDisplayName( "id", ClientLocale.getThreadLocale() );
    }

    @Override
    public String extensionDescription() {
        return ServerPluginManager.getInstance().getPluginDescription( "datasource" ).getDescription( ClientLocale.getThreadLocale() );
    }
}
