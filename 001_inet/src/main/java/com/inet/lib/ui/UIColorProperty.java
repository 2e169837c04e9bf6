package com.inet.lib.ui;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Color property.
 */
@JsonData
public class UIColorProperty extends UIPlaceholderProperty {

    Boolean showAlpha;

    /**
     * @param key
     *            the key
     * @param label
     *            the label or {@code null}
     * @param tooltip
     *            the tooltip or {@code null}
     * @param placeholder
     *            the placeholder or {@code null}
     * @param showAlpha
     *            {@code true} if the alpha slider should be shown,
     *            {@code false} otherwise
     */
    public UIColorProperty( @Nonnull String key, String label, String tooltip, String placeholder, boolean showAlpha ) {
        super( "ui-chooser-color", key, label, tooltip, placeholder );
        // false is stored as null, never as Boolean.FALSE, so readers of getShowAlpha must treat
        // null as false.
        this.showAlpha = showAlpha ? Boolean.TRUE : null;
    }

    /**
     * @return {@code true} if the alpha slider should be shown, otherwise {@code null}
     */
    public Boolean getShowAlpha() {
        return showAlpha;
    }
}
