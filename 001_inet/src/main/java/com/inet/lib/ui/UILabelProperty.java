/*
 * Holds a label element: UIProperty's type, key, label and tooltip, plus display text and an
 * optional color, both nullable.
 */
package com.inet.lib.ui;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonData
public class UILabelProperty extends UIProperty {

    /**
     * UILabelBuilder passes SUCCESS, WARNING or DANGER, or null for no color.
     */
    enum LabelColor {
        SUCCESS, WARNING, DANGER, PRIMARY, MUTED
    }

    private @Nullable String text;

    private @Nullable LabelColor color;

    public UILabelProperty(@Nonnull String type, @Nonnull String key, @Nullable String label, @Nullable String tooltip, @Nullable String text,
            @Nullable LabelColor color) {
        super(type, key, label, tooltip);
        this.text = text;
        this.color = color;
    }

    public @Nullable String getText() {
        return text;
    }

    public LabelColor getColor() {
        return color;
    }
}
