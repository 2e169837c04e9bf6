/*
 * Stand-in for the report key factory of the reporting host (plugin "reporting"), which is not part of this tree.
 */
package com.inet.report;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Builds the key of a report from its properties.
 */
public class ReportKeyFactory
{
    /**
     * Decodes the URL-encoded values of report properties in place.
     *
     * @param props the properties
     */
    public static void decodeProps( @Nonnull Properties props )
    {
        for( Map.Entry<Object, Object> entry : props.entrySet() )
        {
            String value = entry.getValue().toString();
            if( value.indexOf( '%' ) >= 0 )
            {
                try
                {
                    entry.setValue( URLDecoder.decode( value, StandardCharsets.UTF_8 ) );
                }
                catch( IllegalArgumentException e )
                {
                    // not encoded, keep the value
                }
            }
        }
    }
}
