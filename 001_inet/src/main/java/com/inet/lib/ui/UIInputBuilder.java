package com.inet.lib.ui;

import com.inet.config.structure.model.UnitConfigProperty;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adds input properties to the container. The shorter overloads fill in what is missing from the
 * translator: the label from translate(key), and the tooltip and placeholder from
 * translateOptional(key + ".tooltip") and translateOptional(key + ".placeholder"). Each call adds
 * a new property right away.
 */
public class UIInputBuilder {

    private final UIPropertyContainer container;

    UIInputBuilder(UIPropertyContainer group) {
        container = group;
    }

    /**
     * Create a simple text input element
     *
     * @param key - identifier property
     * @return the property
     */
    public @Nonnull UIProperty text(@Nonnull String key) {
        // For example, text("port") resolves the label translate("port"), then the tooltip
        // "port.tooltip", then the placeholder "port.placeholder".
        return text(key, container.getTranslator().translate(key));
    }

    /**
     * Create a simple text input element.
     *
     * @param key - identifier property
     * @param label - the label (overwrites optional translation by key)
     * @return the property
     */
    public @Nonnull UIProperty text(@Nonnull String key, @Nullable String label) {
        // A label passed in, even null, is used as given. Only the tooltip is looked up here.
        return text(key, label, container.getTranslator().translateOptional(key + ".tooltip"));
    }

    /**
     * Create a simple text input element
     *
     * @param key - identifier property
     * @param label - the label (overwrites optional translation by key)
     * @param tooltip - the tooltip (overwrites optional translation by key)
     * @return the property
     */
    public @Nonnull UIProperty text(@Nonnull String key, @Nullable String label, @Nullable String tooltip) {
        return text(key, label, tooltip, container.getTranslator().translateOptional(key + ".placeholder"));
    }

    /**
     * Create a simple text input element
     *
     * @param key - identifier property
     * @param label - the label (overwrites optional translation by key)
     * @param tooltip - the tooltip (overwrites optional translation by key)
     * @param placeholder - the placeholder (overwrites optional translation by key)
     * @return the property
     */
    public @Nonnull UIProperty text(@Nonnull String key, @Nullable String label, @Nullable String tooltip, @Nullable String placeholder) {
        // The property is registered through custom when it is created, so calling this twice with
        // the same key adds two properties.
        return container.custom(new UIPlaceholderProperty(UIProperty.TYPE_INPUT_TEXT, key, label, tooltip, placeholder));
    }

    /**
     * Create a textarea element
     *
     * @param key - identifier property
     * @return the property
     */
    public @Nonnull UIProperty multiline(@Nonnull String key) {
        // Same lookup chain as text, ending in TYPE_INPUT_MULTILINE.
        return multiline(key, container.getTranslator().translate(key));
    }

    /**
     * Create a textarea element
     *
     * @param key - identifier property
     * @param label - the label (overwrites optional translation by key)
     * @return the property
     */
    public @Nonnull UIProperty multiline(@Nonnull String key, @Nullable String label) {
        return multiline(key, label, container.getTranslator().translateOptional(key + ".tooltip"));
    }

    /**
     * Create a textarea element
     *
     * @param key - identifier property
     * @param label - the label (overwrites optional translation by key)
     * @param tooltip - the tooltip (overwrites optional translation by key)
     * @return the property
     */
    public @Nonnull UIProperty multiline(@Nonnull String key, @Nullable String label, @Nullable String tooltip) {
        return multiline(key, label, tooltip, container.getTranslator().translateOptional(key + ".placeholder"));
    }

    /**
     * Create a textarea element
     *
     * @param key - identifier property
     * @param label - the label (overwrites optional translation by key)
     * @param tooltip - the tooltip (overwrites optional translation by key)
     * @param placeholder - the placeholder (overwrites optional translation by key)
     * @return the property
     */
    public @Nonnull UIProperty multiline(@Nonnull String key, @Nullable String label, @Nullable String tooltip, @Nullable String placeholder) {
        return container.custom(new UIPlaceholderProperty(UIProperty.TYPE_INPUT_MULTILINE, key, label, tooltip, placeholder));
    }

    /**
     * Create a password element
     *
     * @param key - identifier property
     * @return the property
     */
    public @Nonnull UIProperty password(@Nonnull String key) {
        // Same lookup chain as text, ending in a UIPasswordProperty.
        return password(key, container.getTranslator().translate(key));
    }

    /**
     * Create a password element
     *
     * @param key - identifier property
     * @param label - the label (overwrites optional translation by key)
     * @return the property
     */
    public @Nonnull UIProperty password(@Nonnull String key, @Nullable String label) {
        return password(key, label, container.getTranslator().translateOptional(key + ".tooltip"));
    }

    /**
     * Create a password element
     *
     * @param key - identifier property
     * @param label - the label (overwrites optional translation by key)
     * @param tooltip - the tooltip (overwrites optional translation by key)
     * @return the property
     */
    public @Nonnull UIProperty password(@Nonnull String key, @Nullable String label, @Nullable String tooltip) {
        return password(key, label, tooltip, container.getTranslator().translateOptional(key + ".placeholder"));
    }

    /**
     * Create a password element
     *
     * @param key - identifier property
     * @param label - the label (overwrites optional translation by key)
     * @param tooltip - the tooltip (overwrites optional translation by key)
     * @param placeholder - the placeholder (overwrites optional translation by key)
     * @return the property
     */
    public @Nonnull UIProperty password(@Nonnull String key, @Nullable String label, @Nullable String tooltip, @Nullable String placeholder) {
        // The password property keeps the placeholder like the other text inputs.
        return container.custom(new UIPasswordProperty(UIProperty.TYPE_INPUT_PASSWORD, key, label, tooltip, placeholder));
    }

    /**
     * Create a number input
     *
     * @param key - identifier property
     * @return the property
     */
    public @Nonnull UIProperty fixedNumber(@Nonnull String key) {
        // Same lookup chain as text, ending in TYPE_INPUT_FIXED_NUMBER.
        return fixedNumber(key, container.getTranslator().translate(key));
    }

    /**
     * Create a number input
     *
     * @param key - identifier property
     * @param label - the label (overwrites optional translation by key)
     * @return the property
     */
    public @Nonnull UIProperty fixedNumber(@Nonnull String key, @Nullable String label) {
        return fixedNumber(key, label, container.getTranslator().translateOptional(key + ".tooltip"));
    }

    /**
     * Create a number input
     *
     * @param key - identifier property
     * @param label - the label (overwrites optional translation by key)
     * @param tooltip - the tooltip (overwrites optional translation by key)
     * @return the property
     */
    public @Nonnull UIProperty fixedNumber(@Nonnull String key, @Nullable String label, @Nullable String tooltip) {
        return fixedNumber(key, label, tooltip, container.getTranslator().translateOptional(key + ".placeholder"));
    }

    /**
     * Create a number input
     *
     * @param key - identifier property
     * @param label - the label (overwrites optional translation by key)
     * @param tooltip - the tooltip (overwrites optional translation by key)
     * @param placeholder - the placeholder (overwrites optional translation by key)
     * @return the property
     */
    public @Nonnull UIProperty fixedNumber(@Nonnull String key, @Nullable String label, @Nullable String tooltip, @Nullable String placeholder) {
        return container.custom(new UIPlaceholderProperty(UIProperty.TYPE_INPUT_FIXED_NUMBER, key, label, tooltip, placeholder));
    }

    /**
     * Create a float number input
     *
     * @param key - identifier property
     * @return the property
     */
    public @Nonnull UIProperty floatNumber(@Nonnull String key) {
        // Same lookup chain as text, ending in TYPE_INPUT_FLOAT_NUMBER.
        return floatNumber(key, container.getTranslator().translate(key));
    }

    /**
     * Create a float number input
     *
     * @param key - identifier property
     * @param label - the label (overwrites optional translation by key)
     * @return the property
     */
    public @Nonnull UIProperty floatNumber(@Nonnull String key, @Nullable String label) {
        return floatNumber(key, label, container.getTranslator().translateOptional(key + ".tooltip"));
    }

    /**
     * Create a float number input
     *
     * @param key - identifier property
     * @param label - the label (overwrites optional translation by key)
     * @param tooltip - the tooltip (overwrites optional translation by key)
     * @return the property
     */
    public @Nonnull UIProperty floatNumber(@Nonnull String key, @Nullable String label, @Nullable String tooltip) {
        return floatNumber(key, label, tooltip, container.getTranslator().translateOptional(key + ".placeholder"));
    }

    /**
     * Create a float number input
     *
     * @param key - identifier property
     * @param label - the label (overwrites optional translation by key)
     * @param tooltip - the tooltip (overwrites optional translation by key)
     * @param placeholder - the placeholder (overwrites optional translation by key)
     * @return the property
     */
    public @Nonnull UIProperty floatNumber(@Nonnull String key, @Nullable String label, @Nullable String tooltip, @Nullable String placeholder) {
        return container.custom(new UIPlaceholderProperty(UIProperty.TYPE_INPUT_FLOAT_NUMBER, key, label, tooltip, placeholder));
    }

    /**
     * Create a text input which could be parsed with units
     *
     * @param key - identifier property
     * @param units - possible units
     * @return the property
     */
    public @Nonnull UIProperty unitNumber(@Nonnull String key, @Nonnull List<UnitConfigProperty.Unit> units) {
        // A null display unit means the default display is used.
        return unitNumber(key, units, null);
    }

    /**
     * Create a text input which could be parsed with units
     *
     * @param key - identifier property
     * @param units - possible units
     * @param initialDisplayUnit if not null the unit will be set as initial display unit. Otherwise the default display will be used
     * @return the property
     */
    public @Nonnull UIProperty unitNumber(@Nonnull String key, @Nonnull List<UnitConfigProperty.Unit> units, UnitConfigProperty.@Nullable Unit initialDisplayUnit) {
        // All three texts are resolved at once here, unlike the step-by-step chains of the other
        // inputs.
        return unitNumber(key, container.getTranslator().translate(key), container.getTranslator().translateOptional(key + ".tooltip"),
                container.getTranslator().translateOptional(key + ".placeholder"), units, initialDisplayUnit);
    }

    /**
     * Create a text input which could be parsed with units
     *
     * @param key - identifier property
     * @param label - the label (overwrites optional translation by key)
     * @param tooltip - the tooltip (overwrites optional translation by key)
     * @param placeholder - the placeholder (overwrites optional translation by key)
     * @param units - possible units
     * @return the property
     */
    public @Nonnull UIProperty unitNumber(@Nonnull String key, @Nullable String label, @Nullable String tooltip, @Nullable String placeholder,
                                          @Nonnull List<UnitConfigProperty.Unit> units) {
        // This passes false for preferWholeNumbers, not a null unit. A literal null as the last
        // argument picks the Unit overload, because a boolean cannot be null.
        return unitNumber(key, label, tooltip, placeholder, units, false);
    }

    /**
     * Create a text input which could be parsed with units
     *
     * @param key - identifier property
     * @param label - the label (overwrites optional translation by key)
     * @param tooltip - the tooltip (overwrites optional translation by key)
     * @param placeholder - the placeholder (overwrites optional translation by key)
     * @param units - possible units
     * @param initialDisplayUnit if not null the unit will be set as initial display unit. Otherwise the default display will be used
     * @return the property
     */
    public @Nonnull UIProperty unitNumber(@Nonnull String key, @Nullable String label, @Nullable String tooltip, @Nullable String placeholder,
                                          @Nonnull List<UnitConfigProperty.Unit> units, UnitConfigProperty.@Nullable Unit initialDisplayUnit) {
        return container.custom(new UIUnitsProperty(UIProperty.TYPE_INPUT_UNIT, key, label, tooltip, placeholder, units, initialDisplayUnit));
    }

    /**
     * Create a text input which could be parsed with units
     *
     * @param key - identifier property
     * @param label - the label (overwrites optional translation by key)
     * @param tooltip - the tooltip (overwrites optional translation by key)
     * @param placeholder - the placeholder (overwrites optional translation by key)
     * @param units - possible units
     * @param preferWholeNumbers - if whole number should be preferred
     * @return the property
     */
    public @Nonnull UIProperty unitNumber(@Nonnull String key, @Nullable String label, @Nullable String tooltip, @Nullable String placeholder,
                                          @Nonnull List<UnitConfigProperty.Unit> units, boolean preferWholeNumbers) {
        // The two six-argument overloads differ only in their last parameter, so a caller gets
        // either an initial unit or the whole-number preference, never both.
        return container.custom(new UIUnitsProperty(UIProperty.TYPE_INPUT_UNIT, key, label, tooltip, placeholder, units, preferWholeNumbers));
    }

    /**
     * A search field with suggestions
     *
     * @param key - identifier property
     * @param suggestionsKey a key to refresh the suggestions
     * @return the property
     */
    public @Nonnull UIProperty search(@Nonnull String key, @Nonnull String suggestionsKey) {
        // The suggestionsKey is passed through untranslated. Only the key is used for the text
        // lookups.
        return search(key, container.getTranslator().translate(key), container.getTranslator().translateOptional(key + ".tooltip"),
                container.getTranslator().translateOptional(key + ".placeholder"), suggestionsKey);
    }

    /**
     * A search field with suggestions
     *
     * @param key - identifier property
     * @param label the label
     * @param tooltip the help
     * @param placeholder the placeholder
     * @param suggestionsKey a key to refresh the suggestions
     * @return the property
     */
    public @Nonnull UIProperty search(@Nonnull String key, @Nullable String label, @Nullable String tooltip, @Nullable String placeholder,
                                      @Nonnull String suggestionsKey) {
        return container.custom(new UISearchProperty(key, label, tooltip, placeholder, suggestionsKey));
    }
}
