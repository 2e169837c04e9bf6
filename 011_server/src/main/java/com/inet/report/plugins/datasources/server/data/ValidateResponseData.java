/*
 * Result of a connection test that DatasourceValidator builds: true with no message when the
 * connection opened, false with the driver's message when it failed.
 */
package com.inet.report.plugins.datasources.server.data;

import com.inet.annotations.JsonData;

/**
 * The result of a connection test.
 */
@JsonData
public class ValidateResponseData
{
    /**
     * If the connection could be opened
     */
    private boolean success;

    /**
     * The message of the driver if it failed
     */
    private String  message;

    /**
     * Creates the result.
     *
     * @param success if the connection could be opened
     * @param message the message of the driver if it failed
     */
    public ValidateResponseData( boolean success, String message )
    {
        // The message can be null even when success is false, if the driver gave no text.
        this.success = success;
        this.message = message;
    }
}
