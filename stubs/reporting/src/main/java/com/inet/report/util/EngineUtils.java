/*
 * Stand-in for the engine helpers of the reporting host (plugin "reporting"), which is not part of this tree.
 */
package com.inet.report.util;

import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Properties;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helpers around the report engine.
 */
public class EngineUtils
{
    /**
     * Creates the engine that renders the report of a request, after checking its properties.
     *
     * @param props the report properties
     * @param checker the check of the properties or null
     * @param factory the factory of the engines
     * @param req the request
     * @return the engine
     * @throws ReportException if the check refuses the properties or no report is given
     */
    @Nonnull
    public static Engine createReportGenerator( @Nonnull Properties props, @Nullable PropertiesChecker checker, @Nonnull Function<Properties, Engine> factory,
                                                @Nullable HttpServletRequest req ) throws ReportException
    {
        if( checker != null )
        {
            checker.check( props );
        }
        if( props.getProperty( "report", "" ).isEmpty() )
        {
            throw new ReportException( "No report given." );
        }
        return factory.apply( props );
    }
}
