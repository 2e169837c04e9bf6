package com.inet.search;

/**
 * Provide information about field names.
 */
public interface FieldDisplayNameInformation
{
    /**
     * Get the display name for a field, which is shown to the user in the UI.
     * 
     * @param fieldName the field name of the field
     * @return the name which should be shown in the UI
     */
    String displayNameFor( String fieldName );
}
