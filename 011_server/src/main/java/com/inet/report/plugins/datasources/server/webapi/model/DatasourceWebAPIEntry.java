package com.inet.report.plugins.datasources.server.webapi.model;

import com.inet.annotations.JsonData;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;
import com.inet.report.plugins.datasources.DatasourcesServerPlugin;
import com.inet.report.plugins.datasources.server.data.DatasourceListEntry;
import com.inet.report.plugins.datasources.server.utils.DatasourceConfigUtils;
import com.inet.usersandgroups.UsersAndGroups;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Single datasource with all information.
 */
@JsonData
public class DatasourceWebAPIEntry {

    /**
     * The title of the datasource
     */
    private String title;

    /**
     * A default name alias of the datasource.
     */
    private String alias;

    /**
     * A unique identifier that defines the datasource
     */
    private GUID uuid;

    /**
     * A set of permissions for this datasource
     */
    private Set<GUID> permissions;

    /**
     * The type of the datasource, e.g. JDBC
     */
    private String type;

    /**
     * If the datasource should be displayed as readonly
     */
    private Boolean readonly = false;

    /**
     * The non-empty driver specific properties of the datasource
     */
    private Map<String,String> additionalInformation;

    /**
     * Create a new Client Datasource entry
     * @param datasource an server datasource
     * @return a datasource entry for the REST representation
     */
    public static DatasourceWebAPIEntry fromDatasource(DataSourceConfiguration datasource) {

        Map<String, String> additionalInformation = new HashMap<>();
        // Copied into a resizable list because Arrays.asList is fixed-size and removeInternalKeys
        // works on this list in place.
        List<String> properties = new ArrayList<>(Arrays.asList(datasource.getDriverSpecificProperties()));
        DatasourceConfigUtils.removeInternalKeys(properties);
        for (String property : properties) {
            String value = datasource.getProperty(property);
            // Null, empty and whitespace-only values are left out, so "  " is dropped; kept values
            // are stored untrimmed.
            if (value != null && value.trim().length() !=  0) {
                additionalInformation.put(property, value);
            }
        }

        DatasourceWebAPIEntry entry = new DatasourceWebAPIEntry();
        // Title and alias always get the same value here.
        entry.title = entry.alias = datasource.getConfigurationName();
        entry.uuid = datasource.getUID();
        // The display name follows the locale of the current request thread, so the same
        // datasource can show different types per client.
        entry.type = DatasourceListEntry.getDriverDisplayName(datasource, DriverStyleSheetFactory.getInstance(ClientLocale.getThreadLocale()));
        entry.additionalInformation = additionalInformation;
        entry.readonly = DatasourcesServerPlugin.isRestricted(datasource);

        // permissions are only exposed for unrestricted datasources with scope 7 or 0
        if (ServerPluginManager.getInstance().isPluginLoaded("usersandgroupsmanager") && SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER) && !DatasourcesServerPlugin.isRestricted(datasource) && (datasource.getScope() == 7 || datasource.getScope() == 0)) {
            // Also requires the usersandgroupsmanager plugin to be loaded and the caller to hold
            // the users-and-groups manager permission; otherwise permissions stays null.
            entry.permissions = datasource.getAllowedUserGroups();
        }

        return entry;
    }
}
