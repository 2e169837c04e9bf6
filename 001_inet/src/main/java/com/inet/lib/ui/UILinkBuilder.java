package com.inet.lib.ui;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adds link properties to the container. The label is translated from the key, and the tooltip
 * from key + ".tooltip".
 */
public class UILinkBuilder {

    private final UIPropertyContainer container;

    UILinkBuilder(@Nonnull UIPropertyContainer group) {
        container = group;
    }

    /**
     * Create a url element
     *
     * @param key - identifier property
     * @param href - the url
     * @return the property
     */
    public @Nonnull UILinkProperty url(@Nonnull String key, @Nullable String href) {
        return url(key, container.getTranslator().translate(key), container.getTranslator().translateOptional(key + ".tooltip"), href);
    }

    /**
     * Create a url element
     *
     * @param key - identifier property
     * @param label - the label
     * @param href - the url
     * @return the property
     */
    public @Nonnull UILinkProperty url(@Nonnull String key, @Nullable String label, @Nullable String href) {
        return url(key, label, container.getTranslator().translateOptional(key + ".tooltip"), href);
    }

    /**
     * Create a url element
     *
     * @param key - identifier property
     * @param label - the label
     * @param tooltip - the tooltip
     * @param href - the url
     * @return the property
     */
    public @Nonnull UILinkProperty url(@Nonnull String key, @Nullable String label, @Nullable String tooltip, @Nullable String href) {
        // The href is also used as the displayed text, so the link shows the raw URL.
        return url(key, label, tooltip, href, href);
    }

    /**
     * Create a url element
     *
     * @param key - identifier property
     * @param label - the label
     * @param tooltip - the tooltip
     * @param href - the url
     * @param text the text
     * @return the property
     */
    public @Nonnull UILinkProperty url(@Nonnull String key, @Nullable String label, @Nullable String tooltip, @Nullable String href, @Nullable String text) {
        // UILinkProperty takes text before href, the reverse of this method's parameters.
        return container.custom(new UILinkProperty(UIProperty.TYPE_LINK, key, label, tooltip, text, href));
    }
}
