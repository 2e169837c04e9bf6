package com.inet.lib.ui;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Simple check box component.
 */
@JsonData
public class UICheckboxProperty extends UIProperty {

    private String prelabel;

    /**
     * @param key
     *            the key
     * @param label
     *            the label or {@code null}
     * @param tooltip
     *            the tooltip or {@code null}
     * @param prelabel
     *            the pretext label in front of the checkmark
     */
    public UICheckboxProperty( @Nonnull String key, String label, String tooltip, String prelabel ) {
        // "ui-checkbox" is the type string this property passes to UIProperty.
        super( "ui-checkbox", key, label, tooltip );

        // May be null; the three-argument create always passes null.
        this.prelabel = prelabel;
    }

    /**
     * @return the pretext label in front of the checkmark
     */
    public String getPrelabel() {
        return prelabel;
    }
}
