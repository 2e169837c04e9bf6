package com.inet.error;

/**
 * An exception that carries the number of an {@link ErrorCode}.
 */
public interface HasErrorCode {

    /**
     * The number of the error code.
     * @return the number
     */
    int getErrorCode();
}
