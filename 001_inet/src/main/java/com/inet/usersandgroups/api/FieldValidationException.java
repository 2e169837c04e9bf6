/*
 * Unchecked exception for a rejected field value; since it extends IllegalArgumentException,
 * handlers for that type catch it too, and the second constructor keeps the underlying cause.
 */
package com.inet.usersandgroups.api;

/**
 * Thrown if a value is not valid for a field.
 */
public class FieldValidationException extends IllegalArgumentException
{

    /**
     * @param message the message that tells why the value is not valid
     */
    public FieldValidationException( String message )
    {
        super( message );
    }

    /**
     * @param message the message that tells why the value is not valid
     * @param cause the cause
     */
    public FieldValidationException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
