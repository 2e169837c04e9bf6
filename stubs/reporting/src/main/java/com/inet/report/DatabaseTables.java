/*
 * Stand-in for the database tables of a report of the reporting host (plugin "reporting"), which is not part of this
 * tree. The plugins name only the class, as a class of the reporting API over the process bridge.
 */
package com.inet.report;

/**
 * The database tables of a report.
 */
public class DatabaseTables
{
}
