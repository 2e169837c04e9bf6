/*
 * Extends FieldValue with what a select field needs: the keys for requesting its options, and
 * whether custom or multiple values are allowed. The selected option travels as JSON text in the
 * inherited value. allowsMultipleValues is not a constructor argument and stays false unless
 * setAllowsMultipleValues is called.
 */
package com.inet.usersandgroups.api.ui.fields;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * The value of a select field. The client requests the options with the grouping type, group key and field key.
 */
@JsonData
public class SelectFieldValue extends FieldValue
{

    private Type groupingType;

    private String groupKey;

    private String fieldKey;

    private boolean allowsCustomValue;

    private boolean allowsMultipleValues;

    /**
     * @param groupingType user or group
     * @param groupKey the group key of the field
     * @param fieldKey the key of the field
     * @param jsonValue the selected option as JSON
     * @param allowsCustomValue true if a value that is not an option can be entered
     */
    public SelectFieldValue( Type groupingType, String groupKey, String fieldKey, String jsonValue, boolean allowsCustomValue )
    {
        // The JSON of the selected option becomes the plain text value of the base class.
        super( jsonValue );
        this.groupingType = groupingType;
        this.groupKey = groupKey;
        this.fieldKey = fieldKey;
        this.allowsCustomValue = allowsCustomValue;
    }

    /**
     * @param allowsMultipleValues true if several options can be selected
     */
    public void setAllowsMultipleValues( boolean allowsMultipleValues )
    {
        this.allowsMultipleValues = allowsMultipleValues;
    }
}
