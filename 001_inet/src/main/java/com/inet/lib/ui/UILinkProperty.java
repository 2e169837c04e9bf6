/*
 * Holds a link element: UIProperty's type, key, label and tooltip, plus visible text and a target
 * href, both nullable.
 */
package com.inet.lib.ui;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonData
public class UILinkProperty extends UIProperty {

    /**
     * UILinkBuilder fills this with the href when no separate text is given.
     */
    private @Nullable String text;

    private @Nullable String href;

    public UILinkProperty(@Nonnull String type, @Nonnull String key, @Nullable String label, @Nullable String tooltip,
                          @Nullable String text, @Nullable String href) {
        super(type, key, label, tooltip);
        this.text = text;
        this.href = href;
    }

    public @Nullable String getText() {
        return text;
    }

    public @Nullable String getHref() {
        return href;
    }
}
