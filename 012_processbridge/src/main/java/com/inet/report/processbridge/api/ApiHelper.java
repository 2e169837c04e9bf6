/*
 * Renders one report synchronously for the process bridge: the caller's properties plus the report
 * location and format are turned into engine properties. The engine's exported bytes are returned
 * as one Base64 string, so the binary document fits into a text answer.
 */
package com.inet.report.processbridge.api;

import com.inet.report.Engine;
import com.inet.report.ReportException;

import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Helper methods of the synchronous reporting api for the other process of the process bridge.
 * The bridge answers each call when it is done, before it reads the next one.
 */
public class ApiHelper {

    /**
     * Renders a report and returns the document.
     *
     * @param report the location of the report
     * @param properties further report properties, e.g. prompt values
     * @param format the export format, e.g. "pdf"
     * @return the document, Base64 encoded
     * @throws ReportException if the report can not be rendered
     */
    @Nonnull
    public static String export(@Nonnull String report, @Nonnull Map<String, String> properties, @Nonnull String format) throws ReportException {
        Properties props = new Properties();
        props.putAll(properties);
        // The report and export_fmt entries are set after putAll, so they always win over entries
        // of the same name in properties; a map with "report" set to "other.rpt" still renders the
        // report given as the argument.
        props.setProperty("report", report);
        props.setProperty("export_fmt", format);
        return Base64.getEncoder().encodeToString(new Engine(props).export());
    }
}
