package com.inet.lib.ui;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A UIPropertyContainer which has UIProperty elements
 */
public interface UIPropertyContainer {

    /**
     * Create a slider
     *
     * @return the builder
     */
    default @Nonnull UISliderBuilder slider() {
        // Every call returns a new builder bound to this container. What it creates is added
        // through custom.
        return new UISliderBuilder(this);
    }

    /**
     * Create a input element
     *
     * @return the builder
     */
    default @Nonnull UIInputBuilder input() {
        return new UIInputBuilder(this);
    }

    /**
     * Create a checkbox
     *
     * @return the builder
     */
    default @Nonnull UICheckboxBuilder checkbox() {
        return new UICheckboxBuilder(this);
    }

    /**
     * Create a select element
     *
     * @return the builder
     */
    default @Nonnull UISelectBuilder select() {
        return new UISelectBuilder(this);
    }

    /**
     * Create a list of radio buttons
     *
     * @return the builder
     */
    default @Nonnull UIRadiobuttonBuilder radiobutton() {
        return new UIRadiobuttonBuilder(this);
    }

    /**
     * Create a chooser
     *
     * @return the builder
     */
    default @Nonnull UIChooserBuilder chooser() {
        return new UIChooserBuilder(this);
    }

    /**
     * Create just a label element
     *
     * @return the builder
     */
    default @Nonnull UILabelBuilder label() {
        return new UILabelBuilder(this);
    }

    /**
     * Create just a link element
     *
     * @return the builder
     */
    default @Nonnull UILinkBuilder link() {
        return new UILinkBuilder(this);
    }

    /**
     * Create a section header
     *
     * @param key - the key to this section
     * @return the property
     */
    default @Nonnull UISectionProperty section(@Nonnull String key) {
        // The label comes from translate(key). No tooltip is looked up for sections.
        return section(key, getTranslator().translate(key));
    }

    /**
     * Create a section header
     *
     * @param key - the key to this section
     * @param label - the label (overwrites optional translation by key)
     * @return the property
     */
    default @Nonnull UISectionProperty section(@Nonnull String key, @Nullable String label) {
        // A section header is an ordinary entry in the property list. The last argument is null
        // for a plain section.
        return custom(new UISectionProperty(getTranslator(), key, label, null));
    }

    /**
     * Create a section header for advanced options
     *
     * @param key - the key to this section
     * @return the property
     */
    default @Nonnull UISectionProperty advancedSection(@Nonnull String key) {
         return advancedSection(key, getTranslator().translate(key));
    }

    /**
     * Create a section header for advanced options
     *
     * @param key - the key to this section
     * @param label - the label (overwrites optional translation by key)
     * @return the property
     */
    default @Nonnull UISectionProperty advancedSection(@Nonnull String key, @Nullable String label) {
        // The literal "advanced" marks this section variant.
        return custom(new UISectionProperty(getTranslator(), key, label, "advanced"));
    }

    /**
     * Create an indent section header
     *
     * @param key - the key to this section
     * @return the property
     */
    default @Nonnull UISectionProperty indentSection(@Nonnull String key) {
        return indentSection(key, getTranslator().translate(key));
    }

    /**
     * Create an indent section header
     *
     * @param key - the key to this section
     * @param label - the label (overwrites optional translation by key)
     * @return the property
     */
    default @Nonnull UISectionProperty indentSection(@Nonnull String key, @Nullable String label) {
        // The literal "indent" marks this section variant.
        return custom(new UISectionProperty(getTranslator(), key, label, "indent"));
    }

    /**
     * complex UI elements that are not already provided individually
     *
     * @param <T> property class
     * @param prop - the property
     * @return the property
     */
    <T extends UIProperty> @Nonnull T custom(@Nonnull T prop);

    /**
     * Get the translator associated with this container
     *
     * @return the translator
     */
    @Nonnull UITranslator getTranslator();

    /**
     * Get the current properties
     *
     * @return the list
     */
    @Nonnull List<@Nonnull UIProperty> getProperties();
}
