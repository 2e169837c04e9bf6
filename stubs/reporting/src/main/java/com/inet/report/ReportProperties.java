/*
 * Stand-in for the report properties of the reporting host (plugin "reporting"), which is not part of this tree. The
 * plugins name only the class, as a class of the reporting API over the process bridge.
 */
package com.inet.report;

/**
 * The properties of a report.
 */
public class ReportProperties
{
}
