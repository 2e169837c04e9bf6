/*
 * Orders TextSpans by start index only, highest first.
 */
package com.inet.shared.search;

import java.util.Comparator;

/**
 * Sorts spans from right to left, by descending start index, so that text can be inserted at the spans without moving
 * the spans not yet processed.
 */
public class SpanComparator implements Comparator<TextSpan>
{

    @Override
    public int compare( TextSpan span1, TextSpan span2 )
    {
        // The arguments are swapped to get descending order, so starts 2 and 7 sort as 7, 2; equal
        // starts compare as 0 whatever their ends.
        return Integer.compare( span2.getStart(), span1.getStart() );
    }
}
