/*
 * Stand-in for the render data interface of the report viewer of the reporting host (plugin "reporting"), which is
 * not part of this tree. Its callers here only keep and hand on instances.
 */
package com.inet.viewer;

/**
 * The source from which a viewer gets the rendered pages of a report.
 */
public interface RenderData
{
}
