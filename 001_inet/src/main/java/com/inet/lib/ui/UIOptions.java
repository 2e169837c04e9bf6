/*
 * Holds an element with a list of SelectOption choices; UIRadiobuttonBuilder creates it with
 * TYPE_RADIO_BUTTON.
 */
package com.inet.lib.ui;

import com.inet.annotations.JsonData;
import com.inet.field.SelectOption;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonData
public class UIOptions extends UIProperty {

    private @Nonnull List<SelectOption> options;

    public UIOptions(@Nonnull String type, @Nonnull String key, @Nullable String label, @Nullable String tooltip, @Nonnull List<SelectOption> options) {
        super(type, key, label, tooltip);
        // Checked only when assertions are enabled; otherwise a null list is stored.
        assert options != null;
        this.options = options;
    }

    public @Nonnull List<SelectOption> getOptions() {
        return options;
    }
}
