/*
 * Log record that pairs a message with an optional cause; instances come only from create, and
 * toString renders the logged text.
 */
package com.inet.error;

/**
 * A log record that carries a message and its cause.
 */
public class ErrorCodeObject {

    private final String    msg;

    private final Throwable cause;

    /**
     * Creates the record.
     * @param msg the message
     * @param cause the cause
     */
    private ErrorCodeObject( String msg, Throwable cause ) {
        this.msg = msg;
        this.cause = cause;
    }

    /**
     * Creates a log record of a message and its cause.
     * @param msg the message
     * @param cause the cause, can be null
     * @return the record
     */
    public static ErrorCodeObject create( String msg, Throwable cause ) {
        return new ErrorCodeObject( msg, cause );
    }

    /**
     * The message and the cause's message.
     * @return the text of the record
     */
    @Override
    public String toString() {
        // A null cause gives the bare message; otherwise the cause's toString is appended, e.g.
        // "Save failed (java.io.IOException: disk full)".
        return cause == null ? msg : msg + " (" + cause + ")";
    }
}
