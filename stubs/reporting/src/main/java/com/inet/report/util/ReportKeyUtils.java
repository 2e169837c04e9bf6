/*
 * Stand-in for the report key helpers of the reporting host (plugin "reporting"), which is not part of this tree.
 */
package com.inet.report.util;

import javax.annotation.Nonnull;

/**
 * Helpers for the properties that identify a report.
 */
public class ReportKeyUtils
{
    /**
     * Checks whether a property is not one that identifies the report: the report itself, its export format and its
     * prompt values.
     *
     * @param key the name of the property
     * @return true if it does not identify the report
     */
    public static boolean isNotInKeys( @Nonnull String key )
    {
        return !key.equals( "report" ) && !key.equals( "export_fmt" ) && !key.startsWith( "prompt" );
    }
}
