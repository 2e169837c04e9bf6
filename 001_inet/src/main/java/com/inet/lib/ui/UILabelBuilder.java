package com.inet.lib.ui;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adds read-only label properties to the container. Only text, success, warning and danger are
 * offered here.
 */
public class UILabelBuilder {

    private final UIPropertyContainer container;

    UILabelBuilder(@Nonnull UIPropertyContainer group) {
        container = group;
    }

    /**
     * Create just a label element
     *
     * @param key - identifier property
     * @return the property
     */
    public @Nonnull UILabelProperty text(@Nonnull String key) {
        // The translated key becomes the content text of the label, not its label.
        return text(key, container.getTranslator().translate(key));
    }

    /**
     * Create just a label element
     *
     * @param key - identifier property
     * @param text - the content
     * @return the property
     */
    public @Nonnull UILabelProperty text(@Nonnull String key, @Nullable String text) {
        return text(key, text, container.getTranslator().translateOptional(key + ".tooltip"));
    }

    /**
     * Create just a label element
     *
     * @param key - identifier property
     * @param text - the content
     * @param tooltip - the tooltip
     * @return the property
     */
    public @Nonnull UILabelProperty text(@Nonnull String key, @Nullable String text, @Nullable String tooltip) {
        // The argument order changes here. The label is left null, and the given text becomes the
        // content, the fourth argument.
        return text(key, null, tooltip, text);
    }

    /**
     * Create just a label element
     *
     * @param key - identifier property
     * @param label - the label
     * @param tooltip - the tooltip
     * @param text - the content
     * @return the property
     */
    public @Nonnull UILabelProperty text(@Nonnull String key, @Nullable String label, @Nullable String tooltip, @Nullable String text) {
        // A null color means the label has no color set.
        return container.custom(new UILabelProperty(UIProperty.TYPE_LABEL, key, label, tooltip, text, null));
    }

    /**
     * Create just a label element with a success color
     *
     * @param key - identifier property
     * @param label - the label
     * @param tooltip - the tooltip
     * @param text - the content
     * @return the property
     */
    public @Nonnull UILabelProperty success(@Nonnull String key, @Nullable String label, @Nullable String tooltip, @Nullable String text) {
        // The colored variants do no translation, so every text must be passed in.
        return container.custom(new UILabelProperty(UIProperty.TYPE_LABEL, key, label, tooltip, text, UILabelProperty.LabelColor.SUCCESS));
    }

    /**
     * Create just a label element with a warning color
     *
     * @param key - identifier property
     * @param label - the label
     * @param tooltip - the tooltip
     * @param text - the content
     * @return the property
     */
    public @Nonnull UILabelProperty warning(@Nonnull String key, @Nullable String label, @Nullable String tooltip, @Nullable String text) {
        return container.custom(new UILabelProperty(UIProperty.TYPE_LABEL, key, label, tooltip, text, UILabelProperty.LabelColor.WARNING));
    }

    /**
     * Create just a label element with a danger color
     *
     * @param key - identifier property
     * @param label - the label
     * @param tooltip - the tooltip
     * @param text - the content
     * @return the property
     */
    public @Nonnull UILabelProperty danger(@Nonnull String key, @Nullable String label, @Nullable String tooltip, @Nullable String text) {
        return container.custom(new UILabelProperty(UIProperty.TYPE_LABEL, key, label, tooltip, text, UILabelProperty.LabelColor.DANGER));
    }
}
