/*
 * Immutable start and end pair of character indexes with an exclusive end, used by HighlightMatch
 * and ordered by SpanComparator; nothing checks start against end, and a span of 5 to 5 is empty.
 */
package com.inet.shared.search;

/**
 * A part of a text, from a start index (inclusive) to an end index (exclusive).
 */
public class TextSpan
{

    private final int start;

    private final int end;

    /**
     * Create a span.
     *
     * @param start the start index, inclusive
     * @param end the end index, exclusive
     */
    public TextSpan( int start, int end )
    {
        this.start = start;
        this.end = end;
    }

    /**
     * @return the start index, inclusive
     */
    public int getStart()
    {
        return start;
    }

    /**
     * @return the end index, exclusive
     */
    public int getEnd()
    {
        return end;
    }
}
