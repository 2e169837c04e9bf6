/*
 * Adds a nullable placeholder text to UIProperty. UIInputBuilder fills it from the key's
 * ".placeholder" translation when no placeholder is passed.
 */
package com.inet.lib.ui;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonData
public class UIPlaceholderProperty extends UIProperty {

    private @Nullable String placeholder;

    public UIPlaceholderProperty(@Nonnull String type, @Nonnull String key, @Nullable String label, @Nullable String tooltip, @Nullable String placeholder) {
        super(type, key, label, tooltip);
        this.placeholder = placeholder;
    }

    public @Nullable String getPlaceholder() {
        return placeholder;
    }
}
