package com.inet.lib.ui;

import com.inet.field.SelectOption;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adds radio button groups to the container. Each group is a UIOptions with TYPE_RADIO_BUTTON.
 */
public class UIRadiobuttonBuilder {

    private final UIPropertyContainer container;

    UIRadiobuttonBuilder(UIPropertyContainer group) {
        container = group;
    }

    /**
     * Create a list of radio buttons
     *
     * @param key - identifier property
     * @param options - the available options
     * @return the property
     */
    public @Nonnull UIProperty create(@Nonnull String key, @Nonnull List<SelectOption> options) {
        // The label comes from translate(key), and the tooltip from translateOptional(key +
        // ".tooltip").
        return create(key, container.getTranslator().translate(key), container.getTranslator().translateOptional(key + ".tooltip"), options);
    }

    /**
     * Create a list of radio buttons
     *
     * @param key - identifier property
     * @param options - the available options as keys
     * @return the property
     */
    public @Nonnull UIProperty createFromKeys(@Nonnull String key, @Nonnull List<String> options) {
        // Each string is both the option value and the key of its display text.
        return create(key, toSelectOptions(options));
    }

    /**
     * Create a list of radio buttons.
     *
     * @param key - identifier property
     * @param label - the label (overwrites optional translation by key)
     * @param tooltip - the tooltip (overwrites optional translation by key)
     * @param options - elements to select all as keys
     * @return the property
     */
    public @Nonnull UIProperty createFromKeys(@Nonnull String key, @Nullable String label, @Nullable String tooltip,
                                              @Nonnull List<String> options) {
        return create(key, label, tooltip, toSelectOptions(options));
    }

    private @Nonnull List<SelectOption> toSelectOptions(@Nonnull List<String> list) {
        UITranslator translator = container.getTranslator();
        // For example, ["a", "b"] becomes the options ("a", translateOptional("a")) and ("b",
        // translateOptional("b")), in the same order. An empty list gives no options.
        return list.stream().map(s -> new SelectOption(s, translator.translateOptional(s))).collect(Collectors.toList());
    }

    /**
     * Create a list of radio buttons
     *
     * @param key - identifier property
     * @param label - the label (overwrites optional translation by key)
     * @param tooltip - the tooltip (overwrites optional translation by key)
     * @param options - the available options
     * @return the property
     */
    public @Nonnull UIProperty create(@Nonnull String key, @Nullable String label, @Nullable String tooltip, @Nonnull List<SelectOption> options) {
        // The options list is passed on as it is, so it is not copied.
        return container.custom(new UIOptions(UIProperty.TYPE_RADIO_BUTTON, key, label, tooltip, options));
    }
}
