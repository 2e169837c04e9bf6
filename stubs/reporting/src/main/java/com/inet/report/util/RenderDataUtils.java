/*
 * Stand-in for the render data helpers of the reporting host (plugin "reporting"), which is not part of this tree.
 * Its reports have no prompts.
 */
package com.inet.report.util;

import jakarta.servlet.http.HttpServletRequest;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helpers for the data that a viewer gets with its page.
 */
public class RenderDataUtils
{
    /**
     * Returns the script that hands the prompts of the report to the viewer.
     *
     * @param req the request of the viewer
     * @return the script that sets the variable PROMPT
     */
    @Nonnull
    public static String getViewerPrompt( @Nullable HttpServletRequest req )
    {
        return "var PROMPT = new Array();";
    }
}
