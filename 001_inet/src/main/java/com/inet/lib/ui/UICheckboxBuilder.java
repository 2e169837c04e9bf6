package com.inet.lib.ui;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Add Checkboxes to a group.
 */
public class UICheckboxBuilder {

    private final UIPropertyContainer container;

    UICheckboxBuilder( @Nonnull UIPropertyContainer group ) {
        this.container = group;
    }

    /**
     * Add a checkbox to the group
     *
     * @param key
     *            the key of the property (also used by the label and the tooltip)
     * @return the property that can be used for creating dependencies
     */
    public @Nonnull UIProperty create( @Nonnull String key ) {
        // The label is the translated key; the tooltip comes from key + ".tooltip" and is null if
        // that text is missing.
        return create( key, container.getTranslator().translate( key ) );
    }

    /**
     * Add a checkbox to the group
     *
     * @param key
     *            the key of the property (also used by the tooltip)
     * @param label
     *            the label or {@code null}, if the key should be used for the rendering
     * @return the property that can be used for creating dependencies
     */
    public @Nonnull UIProperty create( @Nonnull String key, @Nullable String label ) {
        return create( key, label, container.getTranslator().translateOptional( key + ".tooltip" ) );
    }

    /**
     * Add a checkbox to the group
     *
     * @param key
     *            the key of the property
     * @param label
     *            the label or {@code null}, if the key should be used for the rendering
     * @param tooltip
     *            the tooltip or {@code null}
     * @return the property that can be used for creating dependencies
     */
    public @Nonnull UIProperty create( @Nonnull String key, @Nullable String label, @Nullable String tooltip ) {
        // No pretext is passed, so nothing is shown in front of the checkbox.
        return container.custom( new UICheckboxProperty( key, label, tooltip, null ) );
    }

    /**
     * Add a checkbox to the group
     *
     * @param key
     *            the key of the property
     * @param label
     *            the label or {@code null}, if the key should be used for the rendering
     * @param tooltip
     *            the tooltip or {@code null}
     * @param pretext
     *            a text that should be shown before the checkbox
     * @return the property that can be used for creating dependencies
     */
    public @Nonnull UIProperty create( @Nonnull String key, @Nullable String label, @Nullable String tooltip,
                                       String pretext ) {
        return container.custom( new UICheckboxProperty( key, label, tooltip, pretext ) );
    }

    /**
     * Add a checkbox to the group with a label
     *
     * @param key
     *            the key of the property
     * @return the property that can be used for creating dependencies
     */
    public @Nonnull UIProperty createWithLabel( @Nonnull String key ) {
        // The label is set to "" and the translated key becomes the pretext, so the text appears
        // in front of the checkbox instead of as its label. For example, key "debug" gives label
        // "" and pretext translate("debug").
        return create( key, "", container.getTranslator().translateOptional( key + ".tooltip" ),
                       container.getTranslator().translate( key ) );
    }

}
