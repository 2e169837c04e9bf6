/*
 * Stand-in for the exception of the reporting host (plugin "reporting"), which is not part of this tree.
 */
package com.inet.report;

/**
 * A report can not be created or rendered.
 */
public class ReportException extends Exception
{
    /**
     * Creates the exception.
     *
     * @param message the message
     */
    public ReportException( String message )
    {
        super( message );
    }
}
