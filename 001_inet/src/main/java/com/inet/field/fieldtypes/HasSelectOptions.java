package com.inet.field.fieldtypes;

import com.inet.field.SelectOption;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Provides a list of possible selectable values for a field
 */
public interface HasSelectOptions
{

    /**
     * Returns a list of values to select from.
     * 
     * @param search true to return the options for search or false for edit
     * @return a list of possible values
     */
    List<SelectOption> getSelectOptions( boolean search );

    /**
     * Returns the option for one value. This method searches in the options for search.
     * 
     * @param value search the option with this value
     * @return the first option that has this value
     */
    @Nullable
    default SelectOption getSingleOption( String value )
    {
        // This always looks in the search options, never the edit options. The whole list is
        // fetched on every call. With duplicate values the first match wins, and null is returned
        // when nothing matches.
        return getSelectOptions( true ).stream().filter( o -> Objects.equals( o.getValue(), value ) ).findFirst().orElse( null );
    }
}
