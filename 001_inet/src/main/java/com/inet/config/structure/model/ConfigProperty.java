package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This model represents the config values with an internal and an optional external name.
 *
 * The actual values are set after the ConfigStructureProviders have been executed.
 *
 */
@JsonData
public class ConfigProperty extends SortID
{
    /**
     * Hidden property
     */
    @Nonnull
    public static final String HIDDEN = "Hidden";

    /**
     * Property containing only a link PLEASE NOTE: not available in legacy ui (less by design honestly)
     */
    @Nonnull
    public static final String LINK = "Link";

    /**
     * Property containing only a label (displays the value)
     */
    @Nonnull
    public static final String LABEL = "Label";

    /**
     * Property containing the key and the label key
     */
    @Nonnull
    public static final String KEY_LABEL = "KeyLabel";

    /**
     * Property for simple text
     */
    @Nonnull
    public static final String SIMPLE_TEXT = "SimpleText";

    /**
     * Property for simple multi line text
     */
    @Nonnull
    public static final String MULTILINE_TEXT = "MultiLineText";

    /**
     * Property for source code input like values
     */
    @Nonnull
    public static final String MULTILINE_CODE = "MultiLineCode";

    /**
     * Property for data that should not be readable
     */
    @Nonnull
    public static final String PASSWORD = "Password";

    /**
     * Property for Selection of a directory
     */
    @Nonnull
    public static final String DIRECTORY = "Directory";

    /**
     * Property for Selection of a File
     */
    @Nonnull
    public static final String FILE = "File";

    /**
     * Property for specifying a file on the server. The file is uploaded to the server before.
     **/
    @Nonnull
    public static final String FILEUPLOAD = "FileUpload";

    /**
     * Property for fixed integer
     */
    @Nonnull
    public static final String FIX_NUMBER = "FixNumber";

    /**
     * Property for float
     */
    @Nonnull
    public static final String FLOAT_NUMBER = "FloatNumber";

    /**
     * Property for yes/no
     */
    @Nonnull
    public static final String BOOLEAN = "Boolean";

    /**
     * Property for a button as this will execute a single configAction
     */
    @Nonnull
    public static final String BUTTON = "Button";

    /**
     * Property for a Color
     */
    @Nonnull
    public static final String COLOR = "Color";

    /**
     * Property for a drop down selection that also allows to edit the text
     */
    @Nonnull
    public static final String SELECT_EDIT = "SelectEdit";

    /**
     * Property for a drop down selection that also allows to filter
     */
    @Nonnull
    public static final String SELECT_FILTERED = "SelectFiltered";

    /**
     * Property for a slider that will take a minimum and maximum value to define its steps
     */
    @Nonnull
    public static final String SIMPLE_SLIDER = "SimpleSlider";

    /**
     * Property for a predefined languagePickerView
     */
    @Nonnull
    public static final String LANGUAGE_CHOOSER = "LanguageChooser";

    /**
     * Property for a MultiLingualTextView that translates the language some where
     */
    @Nonnull
    public static final String MULTILINGUAL_TEXT = "MultiLingualText";

    /**
     * Property for a MultiLingualTextView that translates the language some where, but with a text area
     */
    @Nonnull
    public static final String MULTILINGUAL_TEXT_MULTILINE = "MultiLingualMultiLineText";

    /**
     * Property for picking a date
     */
    @Nonnull
    public static final String SIMPLE_DATE = "SimpleDate";

    /**
     * Property for selecting a file on the server or uploading one
     */
    @Nonnull
    public static final String FILEORUPLOAD = "FileInputOrUpload";

    /**
     * Fixed at construction. The client decides how to render the property from this string, so
     * the constant values above must not change.
     */
    @Nonnull
    private final String type;

    /**
     * The only mutable state. It is filled in after the structure providers have run.
     */
    private Object value;

    @Nullable
    private final String tooltip;

    @Nullable
    private final String placeholder;

    /**
     * Create a new instance
     *
     * @param sortid an ID used to sort this propertys between another properties
     * @param key the unique key of the property
     * @param type the generic type which can be expected to display at the clients side
     * @param name the short name name of this property
     * @param value the initial value
     * @param tooltip the tooltip to the property
     * @param placeholder the placeholder of the property
     */
    public ConfigProperty( int sortid, @Nonnull final String key, @Nonnull final String type,
                           final String name, @Nullable final Object value, @Nullable final String tooltip,
                           @Nullable final String placeholder )
    {
        // The name is not annotated, so it may be null. The sort id and key are handled by SortID.
        super( sortid, key, name );
        this.type = type;
        this.value = value;
        this.tooltip = tooltip;
        this.placeholder = placeholder;
    }

    /**
     * The value type
     *
     * @return the generic type which can be expected to display at the clients side
     */
    @Nonnull
    public String getType()
    {
        return type;
    }

    /**
     * The current and transferable value
     *
     * @return the value
     */
    @Nullable
    public Object getValue()
    {
        return value;
    }

    /**
     * Set the current value
     *
     * @param value the value to set
     */
    public void setValue( Object value )
    {
        // Accepts null, matching the nullable getter.
        this.value = value;
    }

    /**
     * The tool tip
     *
     * @return the tool tip
     */
    @Nullable
    public String getTooltip()
    {
        return tooltip;
    }

    /**
     * The placeHolder
     *
     * @return the placeholder
     */
    @Nullable
    public String getPlaceholder()
    {
        return placeholder;
    }
}
