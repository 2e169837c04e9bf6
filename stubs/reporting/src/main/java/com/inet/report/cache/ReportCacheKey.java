/*
 * Stand-in for the cache key of a report of the reporting host (plugin "reporting"), which is not part of this tree.
 */
package com.inet.report.cache;

import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * The key of a rendered report in the cache: its report properties.
 */
public class ReportCacheKey
{
    @Nonnull
    private final Properties props;

    /**
     * Creates the key.
     *
     * @param props the report properties
     */
    public ReportCacheKey( @Nonnull Properties props )
    {
        this.props = props;
    }
}
