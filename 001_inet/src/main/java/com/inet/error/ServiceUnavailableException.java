/*
 * Unchecked signal that a service can't answer yet; both constructors pass straight to
 * RuntimeException, so the no-argument form has a null message.
 */
package com.inet.error;

/**
 * The service can not answer now, for example because its index is not ready yet. Try it later.
 */
public class ServiceUnavailableException extends RuntimeException {

    /**
     * Creates the exception without a message.
     */
    public ServiceUnavailableException() {
        super();
    }

    /**
     * Creates the exception with a message.
     * @param message the message
     */
    public ServiceUnavailableException( String message ) {
        super( message );
    }
}
