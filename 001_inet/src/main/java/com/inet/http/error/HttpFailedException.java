/*
 * Unchecked exception that carries the HTTP status ServletErrorHandler.sendErrorPage writes in
 * place of its default 500, together with a message for the page.
 */
package com.inet.http.error;

/**
 * A request failed with a specific HTTP status code.
 */
public class HttpFailedException extends RuntimeException
{
    /**
     * The range is not checked, so any int given is set as the response status.
     */
    private final int statusCode;

    /**
     * Create a new exception.
     *
     * @param statusCode the HTTP status code for the response
     * @param message the message
     */
    public HttpFailedException( int statusCode, String message )
    {
        super( message );
        this.statusCode = statusCode;
    }

    /**
     * The HTTP status code for the response.
     *
     * @return the status code
     */
    public int getStatusCode()
    {
        return statusCode;
    }
}
