/*
 * Stand-in for the check of report properties of the reporting host (plugin "reporting"), which is not part of this
 * tree.
 */
package com.inet.report;

import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Checks the properties of a report request, e.g. whether the report may be opened, before the report is rendered.
 */
public interface PropertiesChecker
{
    /**
     * Checks the properties.
     *
     * @param props the report properties
     * @throws ReportException if the report must not be rendered with them
     */
    void check( @Nonnull Properties props ) throws ReportException;
}
