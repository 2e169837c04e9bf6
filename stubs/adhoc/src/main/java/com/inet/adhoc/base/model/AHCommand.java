/*
 * Stand-in for the commands of the ad-hoc report engine, which is not part of this tree.
 */
package com.inet.adhoc.base.model;

/**
 * The commands that the ad-hoc wizard sends to the ad-hoc engine.
 */
public enum AHCommand
{
    /** Parses uploaded CSV data, parses it anew or takes it as the data of the report. */
    DataUpload,
    /** Renders the report of the wizard. */
    Render
}
