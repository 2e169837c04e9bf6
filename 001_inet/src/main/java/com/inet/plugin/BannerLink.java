/*
 * Holds the display text and the target of one link of a global banner; both are fixed in the
 * constructor and handed back unchanged by the getters.
 */
package com.inet.plugin;

import javax.annotation.Nonnull;

/**
 * A link shown with a global banner.
 */
public class BannerLink
{
    private final String text;

    private final String url;

    /**
     * Create a link.
     * 
     * @param text the text of the link
     * @param url the target of the link
     */
    public BannerLink( @Nonnull String text, @Nonnull String url )
    {
        this.text = text;
        this.url = url;
    }

    /**
     * @return the text of the link
     */
    public @Nonnull String getText()
    {
        return text;
    }

    /**
     * @return the target of the link
     */
    public @Nonnull String getUrl()
    {
        return url;
    }
}
