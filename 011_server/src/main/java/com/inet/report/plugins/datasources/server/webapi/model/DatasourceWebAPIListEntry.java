/*
 * Turns a data source list entry into the flat shape that the Web API answers with. The from
 * method copies the six plain values unchanged and turns the entry's list of localized key pairs
 * into a map from key to display name. The fields are set only in from, so a useful instance comes
 * only from that method.
 */
package com.inet.report.plugins.datasources.server.webapi.model;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.report.plugins.datasources.server.data.DatasourceListEntry;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A data source in the list of the Web API.
 */
@JsonData
public class DatasourceWebAPIListEntry
{
    /**
     * The name of the data source
     */
    private String              title;

    /**
     * The name under which reports use the data source
     */
    private String              alias;

    /**
     * The id of the data source
     */
    private String              uuid;

    /**
     * The name of the driver, e.g. PostgreSQL
     */
    private String              type;

    /**
     * Who may use the data source
     */
    private String              permissions;

    /**
     * If the data source can not be changed
     */
    private boolean             readonly;

    /**
     * The non-empty driver specific properties
     */
    private Map<String, String> additionalInformation;

    /**
     * Creates the Web API form of a list entry.
     *
     * @param entry the entry
     * @return the Web API entry
     */
    public static DatasourceWebAPIListEntry from( DatasourceListEntry entry )
    {
        DatasourceWebAPIListEntry result = new DatasourceWebAPIListEntry();
        result.title = entry.getTitle();
        result.alias = entry.getAlias();
        result.uuid = entry.getUuid();
        result.type = entry.getType();
        result.permissions = entry.getPermissions();
        result.readonly = entry.isReadonly();
        // A LinkedHashMap keeps the order of the entry's list, so Host, Port, Database stay in
        // that order in the answer; an entry with no additional information gives an empty map,
        // never null.
        result.additionalInformation = new LinkedHashMap<>();
        for( LocalizedKey info : entry.getAdditionalInformation() )
        {
            // If a key occurs twice, the later display name replaces the earlier one, but the key
            // keeps the position where it was first put.
            result.additionalInformation.put( info.getKey(), info.getDisplayName() );
        }
        return result;
    }
}
