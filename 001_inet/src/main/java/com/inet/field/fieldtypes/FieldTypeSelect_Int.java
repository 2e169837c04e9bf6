package com.inet.field.fieldtypes;

import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchDataType;

import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * Select values based on a integer field. This can be used only if the integer field supports {@link #getSelectOptions(boolean)}.
 *
 */
public class FieldTypeSelect_Int extends FieldTypeSelect<Integer>
{

    /**
     * Create a new instance.
     *
     * @param key key of the field
     * @param displayname see {@link #getDisplayname()}
     * @param selectOptions the field that hold the selectable options
     */
    public FieldTypeSelect_Int( String key, Supplier<String> displayname, HasSelectOptions selectOptions )
    {
        super( key, displayname, selectOptions );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SearchDataType getSearchDataType()
    {
        // Integer keys for the search map. Values without a matching option are not shown.
        return SearchDataType.IntegerMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable Integer valueOf( @Nullable String value )
    {
        // Empty input yields null. Other non-numeric input throws an uncaught
        // NumberFormatException.
        if( !StringFunctions.isEmpty( value ) )
            return Integer.valueOf( value );
        return null;
    }
}
