/*
 * Supplies the tracking id from the configuration as a line of script for the combined
 * googleanalytics.js, reading the configuration that is current at each call.
 */
package com.inet.application.googleanalytics;

import com.inet.application.googleanalytics.structure.GoogleAnalyticsStructureProvider;
import com.inet.config.ConfigurationManager;
import com.inet.file.FileCombiner;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The runtime part of googleanalytics.js: the line that sets the tracking id of the current configuration, e.g.
 * <code>var googleAnalyticsId = "G-XXXXXXXXXX";</code>, or nothing if no id is set.
 */
public class GoogleAnalyticsRuntimeData implements FileCombiner.RuntimeData
{

    @Override
    public InputStream getDataStream()
    {
        String id = ConfigurationManager.getInstance().getCurrent().get( GoogleAnalyticsStructureProvider.TRACKING_ID );
        // An empty id, which is the key's default, gives null, so no line is added.
        if( StringFunctions.isEmpty( id ) )
        {
            return null;
        }
        // toJson writes the id as a quoted JSON string, so quotes in the value can't end the
        // literal early.
        return new ByteArrayInputStream( ( "var googleAnalyticsId = " + new Json().toJson( id ) + ";" ).getBytes( StandardCharsets.UTF_8 ) );
    }
}
