/*
 * Stand-in for the cache of rendered reports of the reporting host (plugin "reporting"), which is not part of this
 * tree.
 */
package com.inet.report.cache;

import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Properties;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The cache of rendered reports.
 */
public class Cache
{
    /**
     * Creates the key of a report request, after checking its properties.
     *
     * @param props the report properties
     * @param checker the check of the properties or null
     * @param req the request
     * @return the key
     * @throws ReportException if the check refuses the properties
     */
    @Nonnull
    public ReportCacheKey createKey( @Nonnull Properties props, @Nullable PropertiesChecker checker, @Nullable HttpServletRequest req ) throws ReportException
    {
        if( checker != null )
        {
            checker.check( props );
        }
        return new ReportCacheKey( props );
    }

    /**
     * Returns the factory of the engines that render the reports.
     *
     * @return the factory, it creates the engine for report properties
     */
    @Nonnull
    public static Function<Properties, Engine> getEngineFactory()
    {
        return Engine::new;
    }
}
