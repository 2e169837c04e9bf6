/*
 * Unchecked exception for failures while writing or reading JSON or BON data. Its create factory
 * avoids wrapping one JsonException inside another.
 */
package com.inet.lib.json;

import javax.annotation.Nonnull;

/**
 * Thrown if JSON or BON data can not be written or read.
 */
public class JsonException extends RuntimeException {

    /**
     * Create an exception with a message.
     *
     * @param message the message
     */
    public JsonException( String message ) {
        super( message );
    }

    /**
     * Create an exception with a message and a cause.
     *
     * @param message the message
     * @param cause the cause
     */
    public JsonException( String message, Throwable cause ) {
        super( message, cause );
    }

    /**
     * Get a JsonException for any throwable. A JsonException is returned as it is, any other throwable is wrapped.
     *
     * @param th the throwable
     * @return the exception to throw
     */
    @Nonnull
    public static JsonException create( @Nonnull Throwable th ) {
        if( th instanceof JsonException ) {
            return (JsonException)th;
        }
        // A throwable without a message uses its toString as the message, so the text at least
        // names the exception class. The original is kept as the cause.
        return new JsonException( th.getMessage() != null ? th.getMessage() : th.toString(), th );
    }
}
