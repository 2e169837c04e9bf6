/*
 * Adds no state and only separates password fields by class; UIInputBuilder creates it with
 * TYPE_INPUT_PASSWORD.
 */
package com.inet.lib.ui;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

@JsonData
public class UIPasswordProperty extends UIPlaceholderProperty {

    public UIPasswordProperty(@Nonnull String type, @Nonnull String key, String label, String tooltip, String placeholder) {
        super(type, key, label, tooltip, placeholder);
    }
}
