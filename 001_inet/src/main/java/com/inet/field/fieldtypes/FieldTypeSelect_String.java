package com.inet.field.fieldtypes;

import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * Select values based on a string field. This can be used only if the string field supports {@link #getSelectOptions(boolean)}.
 *
 */
public class FieldTypeSelect_String extends FieldTypeSelect<String>
{

    /**
     * Create a new instance.
     *
     * @param key key of the field
     * @param displayname see {@link #getDisplayname()}
     * @param selectOptions the field that hold the selectable options
     */
    public FieldTypeSelect_String( String key, Supplier<String> displayname, HasSelectOptions selectOptions )
    {
        super( key, displayname, selectOptions );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable String valueOf( @Nullable String value )
    {
        // The stored value is the raw input without trimming. An empty string stays empty and is
        // not turned into null, unlike the integer select.
        return value;
    }
}
