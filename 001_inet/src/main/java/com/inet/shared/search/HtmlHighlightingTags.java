package com.inet.shared.search;

/**
 * The HTML tags that enclose a highlighted part of a text.
 */
public interface HtmlHighlightingTags
{

    /**
     * @return the tag before the highlighted part
     */
    String getOpeningTag();

    /**
     * @return the tag after the highlighted part
     */
    String getClosingTag();
}
