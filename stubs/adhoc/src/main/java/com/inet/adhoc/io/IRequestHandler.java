/*
 * Stand-in for the request handler of the ad-hoc report engine, which is not part of this tree.
 */
package com.inet.adhoc.io;

import com.inet.report.ReportException;

/**
 * The ad-hoc engine as the wizard sees it: it answers requests and holds the report that the wizard builds.
 */
public interface IRequestHandler
{
    /**
     * Carries out a request.
     *
     * @param request the request
     * @return the answer
     * @throws ReportException if the request fails
     */
    IResponse handleRequest( Request request ) throws ReportException;

    /**
     * Returns the title of the report that the wizard builds.
     *
     * @return the title, null if the report has no data yet
     */
    String getReportTitle();
}
