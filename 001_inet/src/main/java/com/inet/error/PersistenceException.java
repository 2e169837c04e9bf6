/*
 * Unchecked wrapper that carries a storage failure as its cause, so callers need not declare it.
 */
package com.inet.error;

/**
 * An unchecked failure of the storage.
 */
public class PersistenceException extends RuntimeException {

    /**
     * Wraps a storage failure.
     * @param cause the cause
     */
    public PersistenceException( Throwable cause ) {
        super( cause );
    }
}
