/*
 * Adapts the shortening result for highlighting by calling ShortenLineUtils.shortenResultLine and
 * repacking its line and range as a HighlightMatch.
 */
package com.inet.search.utils;

import com.inet.shared.search.PositiveIntRange;
import com.inet.shared.search.TextSpan;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Text functions for the result lines.
 */
public class TextUtils
{

    /**
     * Shorten a text around its matches to the given length.
     *
     * @param text the text
     * @param matches the matched values
     * @param maxCharacters the maximum length
     * @return the shortened text with the shown part of the normalized text
     * @see ShortenLineUtils#shortenResultLine(String, List, int)
     */
    @Nonnull
    public static HighlightMatch findHighlightMatch( @Nonnull String text, @Nonnull List<String> matches, int maxCharacters )
    {
        ShortenedLineHolder holder = ShortenLineUtils.shortenResultLine( text, matches, maxCharacters );
        PositiveIntRange range = holder.getRange();
        // Both types are end-exclusive, so left and right map directly to start and end: a range
        // of 4 to 20 becomes a span of 4 to 20, and a null range stays null.
        return new HighlightMatch( holder.getLine(), range == null ? null : new TextSpan( range.getLeft(), range.getRight() ) );
    }
}
