package com.inet.lib.ui;

import com.inet.field.SelectOption;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adds select-type properties to a single container. Every method ends in container.custom(...),
 * so each property is appended in call order and returned to the caller.
 */
public class UISelectBuilder
{

    private final UIPropertyContainer container;


    /**
     * @param group the group which should receive the select properties
     */
    UISelectBuilder( UIPropertyContainer group )
    {
        this.container = group;
    }

    /**
     * Adds a UIOptions property to the current group with options and key given.
     * The key will be used to retrieve the label and tooltip from a properties file.
     *
     * @param key     of the property, {@link UIProperty#key}
     * @param options list of options to show (Id/Name pairs)
     * @return the new UIOptions property
     */
    @Nonnull
    public UIProperty options( @Nonnull String key, @Nonnull List<SelectOption> options )
    {
        // The label comes from translate(key), which never returns null. The tooltip uses
        // translateOptional, so it may be null. For example, key "mode" looks up its tooltip under
        // "mode.tooltip".
        return options( key, container.getTranslator().translate( key ), container.getTranslator().translateOptional( key + ".tooltip" ), options );
    }

    /**
     * Adds a UIOptions property to the current group with options and key given.
     * The key will be used to retrieve the label and tooltip from a properties file.
     *
     * @param key     of the property, {@link UIProperty#key}
     * @param options list of option keys; their names are translated
     * @return the new UIOptions property
     */
    @Nonnull
    public UIProperty optionsFromKeys(@Nonnull String key, @Nonnull List<String> options)
    {
        // The option keys are turned into SelectOptions first. The label and tooltip are then
        // translated as in options(key, options).
        return options(key, toSelectOptions(options));
    }

    /**
     * Adds a UIOptions property to the current group with options and key given.
     *
     * @param key     of the property, {@link UIProperty#key}
     * @param label   of the property, {@link UIProperty#label}
     * @param tooltip of the property, {@link UIProperty#tooltip}
     * @param options list of option keys; their names are translated
     * @return the new UIOptions property
     */
    @Nonnull
    public UIProperty optionsFromKeys(@Nonnull String key, @Nullable String label, @Nullable String tooltip, @Nonnull List<String> options)
    {
        return options(key, label, tooltip, toSelectOptions(options));
    }

    /**
     * Adds a UIOptions property to the current group with options and key given.
     *
     * @param key     of the property, {@link UIProperty#key}
     * @param label   of the property, {@link UIProperty#label}
     * @param tooltip of the property, {@link UIProperty#tooltip}
     * @param options list of options to show (Id/Name pairs)
     * @return the new UIOptions property
     */
    @Nonnull
    public UIProperty options( @Nonnull String key, @Nullable String label, @Nullable String tooltip, @Nonnull List<SelectOption> options )
    {
        // "ui-select-options" is the type string that selects the fixed-options component. A null
        // label or tooltip is passed on as is.
        return container.custom( new UIOptions( "ui-select-options", key, label, tooltip, options ) );
    }

    /**
     * Adds an editable UISelectProperty to the current group with options and key given.
     * A editable select is a text field with an pulldown to select the value or to offer the current
     * select as selectable value.
     * The key will be used to retrieve the label and tooltip from a properties file.
     *
     * @param key           of the property, {@link UIProperty#key}
     * @param selectOptions the Select options of the property, {@link UISelectProperty#selectOptions}
     * @return the new UISelectProperty property
     */
    @Nonnull
    public UIProperty edit( @Nonnull String key, @Nonnull String selectOptions )
    {
        // The label and tooltip are looked up the same way as in options(key, options): "key" for
        // the label and "key.tooltip" for the tooltip.
        return edit( key, selectOptions, container.getTranslator().translate( key ), container.getTranslator().translateOptional( key + ".tooltip" ) );
    }

    /**
     * Adds an editable UISelectProperty to the current group with options and key given.
     * A editable select is a text field with an pulldown to select the value or to offer the current
     * select as selectable value.
     *
     * @param key           of the property, {@link UIProperty#key}
     * @param selectOptions the Select options of the property, {@link UISelectProperty#selectOptions}
     * @param label         of the property, {@link UIProperty#label}
     * @param tooltip       of the property, {@link UIProperty#tooltip}
     * @return the new UISelectProperty property
     */
    @Nonnull
    public UIProperty edit( @Nonnull String key, @Nonnull String selectOptions, @Nullable String label, @Nullable String tooltip )
    {
        // selectOptions is the name of a UISelectOptions extension, not a list of values.
        // UISelectProperty checks that name only when assertions are enabled.
        return container.custom( new UISelectProperty( "ui-select-edit", key, selectOptions, label, tooltip ) );
    }

    /**
     * Adds a filtered UISelectProperty to the current group with options and key given.
     * A filtered select is designed to select one value or any value but the current select
     * is not intended to add as a new value like a autocomplete.
     * The key will be used to retrieve the label and tooltip from a properties file.
     *
     * @param key           of the property, {@link UIProperty#key}
     * @param selectOptions the Select options of the property, {@link UISelectProperty#selectOptions}
     * @return the new UISelectProperty property
     */
    @Nonnull
    public UIProperty filter( @Nonnull String key, @Nonnull String selectOptions )
    {
        return filter( key, selectOptions, container.getTranslator().translate( key ), container.getTranslator().translateOptional( key + ".tooltip" ) );
    }

    /**
     * Adds a filtered UISelectProperty to the current group with options and key given.
     * A filtered select is designed to select one value or any value but the current select
     * is not intended to add as a new value like a autocomplete.
     *
     * @param key           of the property, {@link UIProperty#key}
     * @param selectOptions the Select options of the property, {@link UISelectProperty#selectOptions}
     * @param label         of the property, {@link UIProperty#label}
     * @param tooltip       of the property, {@link UIProperty#tooltip}
     * @return the new UISelectProperty property
     */
    @Nonnull
    public UIProperty filter( @Nonnull String key, @Nonnull String selectOptions, @Nullable String label, @Nullable String tooltip )
    {
        // The same as edit, except for the type string "ui-select-filtered", which makes the
        // client offer only existing values.
        return container.custom( new UISelectProperty( "ui-select-filtered", key, selectOptions, label, tooltip ) );
    }

    /**
     * Each option key becomes the option id and is also the lookup key for its name. A missing
     * translation gives a null name. Order is kept, and an empty list gives no options.
     */
    @Nonnull
    private List<SelectOption> toSelectOptions(@Nonnull List<String> options) {
        // The translator is read once for the whole stream rather than once per option.
        final UITranslator translator = container.getTranslator();
        return options.stream()
            .map( key -> new SelectOption(key, translator.translateOptional(key)) )
            .collect( Collectors.toList() );
    }
}
