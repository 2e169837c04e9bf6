/*
 * Immutable result pair of ShortenLineUtils.shortenResultLine: the line to show and, when it was
 * cut, the range of the original it covers; TextUtils.findHighlightMatch turns that range into a
 * TextSpan.
 */
package com.inet.search.utils;

import com.inet.shared.search.PositiveIntRange;

import javax.annotation.Nullable;

/**
 * A result line shortened by {@link ShortenLineUtils#shortenResultLine(String, java.util.List, int)}.
 */
public class ShortenedLineHolder
{

    private final String           line;

    /**
     * End-exclusive, so the number of shown characters is right minus left, as
     * PositiveIntRange.getLength computes.
     */
    private final PositiveIntRange range;

    /**
     * Create the holder.
     *
     * @param line the shortened line
     * @param range the range of the original line that the shortened line shows, null if it was not shortened
     */
    public ShortenedLineHolder( String line, @Nullable PositiveIntRange range )
    {
        this.line = line;
        this.range = range;
    }

    /**
     * @return the shortened line
     */
    public String getLine()
    {
        return line;
    }

    /**
     * @return the range of the original line that the shortened line shows, null if it was not shortened
     */
    @Nullable
    public PositiveIntRange getRange()
    {
        return range;
    }
}
