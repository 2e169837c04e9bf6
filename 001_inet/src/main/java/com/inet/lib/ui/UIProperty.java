/*
 * Serves as the base class for the form elements shown here. It adds a type string and a tooltip
 * to the key and label held by ConditionalLocalizedKey. The TYPE_ constants supply the type
 * strings that builders pass in. The type tells which kind of element a property is, while
 * subclasses add fields such as placeholder, text, href or options.
 */
package com.inet.lib.ui;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonData
public class UIProperty extends ConditionalLocalizedKey {

    /**
     * Values for the type field; for example, UIInputBuilder passes the text, multiline, number,
     * unit and password types, and UILabelBuilder and UILinkBuilder pass TYPE_LABEL and TYPE_LINK.
     */
    public static final String TYPE_INPUT_TEXT          = "ui-input-text";

    public static final String TYPE_INPUT_MULTILINE     = "ui-input-multiline";

    public static final String TYPE_INPUT_FIXED_NUMBER  = "ui-input-number-fixed";

    public static final String TYPE_INPUT_FLOAT_NUMBER  = "ui-input-number-float";

    public static final String TYPE_INPUT_UNIT          = "ui-input-unit";

    public static final String TYPE_INPUT_PASSWORD      = "ui-input-password";

    public static final String TYPE_INPUT_SEARCH        = "ui-input-search";

    public static final String TYPE_CHECKBOX            = "ui-checkbox";

    public static final String TYPE_RADIO_BUTTON        = "ui-radio-button";

    public static final String TYPE_SELECT_OPTIONS      = "ui-select-options";

    public static final String TYPE_SELECT_EDIT         = "ui-select-edit";

    public static final String TYPE_SELECT_FILTERED     = "ui-select-filtered";

    public static final String TYPE_CHOOSER_FILE        = "ui-chooser-file";

    public static final String TYPE_CHOOSER_COLOR       = "ui-chooser-color";

    public static final String TYPE_CHOOSER_USERGROUP   = "ui-chooser-usergroup";

    public static final String TYPE_LABEL               = "ui-label";

    public static final String TYPE_SLIDER              = "ui-slider";

    public static final String TYPE_LINK                = "ui-link";

    @Nonnull
    private String             type;

    /**
     * The title tooltip to display
     */
    @Nullable
    private final String       tooltip;

    /**
     * These asserts run only with assertions enabled; without them a null type or key is stored
     * unchecked.
     */
    public UIProperty(@Nonnull String type, @Nonnull String key, @Nullable String label, @Nullable String tooltip) {
        super(key, label);
        assert type != null;
        assert key != null;
        this.type = type;
        this.tooltip = tooltip;
    }

    public @Nonnull String getType() {
        return type;
    }

    public @Nullable String getTooltip() {
        return tooltip;
    }
}
