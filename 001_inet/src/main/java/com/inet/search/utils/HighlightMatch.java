/*
 * Immutable pair of a display text and an optional span, set once in the constructor and read
 * through two getters; TextUtils.findHighlightMatch builds one from a ShortenedLineHolder.
 */
package com.inet.search.utils;

import com.inet.shared.search.TextSpan;

import javax.annotation.Nullable;

/**
 * A text to highlight, shortened around its matches.
 */
public class HighlightMatch
{

    private final String   text;

    /**
     * Null whenever the text was not shortened, so callers must check it before reading the span's
     * indexes.
     */
    private final TextSpan priorityMatch;

    /**
     * Create the match.
     *
     * @param text the shortened text
     * @param priorityMatch the part of the normalized original text that the shortened text shows, null if not shortened
     */
    public HighlightMatch( String text, @Nullable TextSpan priorityMatch )
    {
        this.text = text;
        this.priorityMatch = priorityMatch;
    }

    /**
     * @return the shortened text
     */
    public String getText()
    {
        return text;
    }

    /**
     * @return the part of the normalized original text that the shortened text shows, null if the text was not shortened
     */
    @Nullable
    public TextSpan getPriorityMatch()
    {
        return priorityMatch;
    }
}
