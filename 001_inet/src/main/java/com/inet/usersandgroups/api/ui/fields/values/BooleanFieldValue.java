/*
 * Adds a label for the check box to the plain field value; the value stays the text "true" or
 * "false" as given.
 */
package com.inet.usersandgroups.api.ui.fields.values;

import com.inet.annotations.JsonData;

/**
 * The value of a boolean field with its label.
 */
@JsonData
public class BooleanFieldValue extends FieldValue
{

    private String label;

    /**
     * @param value "true" or "false"
     * @param label the label shown beside the check box
     */
    public BooleanFieldValue( String value, String label )
    {
        super( value );
        this.label = label;
    }
}
