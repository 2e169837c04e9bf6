/*
 * Supplies the constant pair <mark> and </mark> that wraps highlighted text; having no state, one
 * instance serves all callers.
 */
package com.inet.shared.search;

/**
 * Highlights with the HTML element "mark".
 */
public class DefaultHighlightingTags implements HtmlHighlightingTags
{

    @Override
    public String getOpeningTag()
    {
        return "<mark>";
    }

    @Override
    public String getClosingTag()
    {
        return "</mark>";
    }
}
