/*
 * Pairs a display name with the names of the tags whose values appear in it, as returned by
 * DisplayNameCustomizer; the list matches the fieldsIncludeInDisplayName parameter of
 * ResultLineFactory.createFirstResultLine.
 */
package com.inet.search;

import java.util.List;

/**
 * A display name with the tags whose values it contains.
 */
public class DisplayNameWithListOfIncludedFields
{

    private final String       name;

    private final List<String> includedFields;

    /**
     * Create the name.
     *
     * @param name the display name
     * @param includedFields the names of the tags whose values are part of the name
     */
    public DisplayNameWithListOfIncludedFields( String name, List<String> includedFields )
    {
        this.name = name;
        // Stored as passed, without a copy, so later changes to the caller's list show up in
        // getIncludedFields.
        this.includedFields = includedFields;
    }

    /**
     * @return the display name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the names of the tags whose values are part of the name
     */
    public List<String> getIncludedFields()
    {
        return includedFields;
    }
}
