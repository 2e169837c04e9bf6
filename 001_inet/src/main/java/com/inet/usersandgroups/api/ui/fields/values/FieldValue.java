/*
 * Base of the values sent to the client: the text value plus two flags that callers can turn off.
 * Subclasses that carry their data in their own fields pass null as the value.
 */
package com.inet.usersandgroups.api.ui.fields.values;

import com.inet.annotations.JsonData;

import javax.annotation.Nullable;

/**
 * The value of a field as it is sent to the client that shows and edits users and groups.
 */
@JsonData
public class FieldValue
{

    private String value;

    /**
     * Both flags start true, so a value is editable and shown in the preview unless a setter turns
     * it off.
     */
    private boolean enabled = true;

    private boolean visibleInPreview = true;

    /**
     * @param value the value as text, can be null
     */
    public FieldValue( @Nullable String value )
    {
        this.value = value;
    }

    /**
     * @param enabled false if the value can not be edited
     */
    public void setEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }

    /**
     * @param visibleInPreview false if the field is not shown in the preview of the user or group
     */
    public void setVisibleInPreview( boolean visibleInPreview )
    {
        this.visibleInPreview = visibleInPreview;
    }
}
