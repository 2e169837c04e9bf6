/*
 * Base for group fields whose value is picked from options. Subclasses supply the current option
 * through getValue and the option list through getOptions. getFieldValue packs the current option
 * into a SelectFieldValue for the client. The editor type is always FIELDTYPE_SELECT, and both the
 * custom-value and the multiple-value flags are false unless a subclass overrides them.
 */
package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.field.SelectableField;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.SelectFieldValue;

import javax.annotation.Nullable;

/**
 * A field definition for a group value that is selected from options.
 *
 * @param <T> the value type of the field
 */
public abstract class SelectGroupFieldDefinition<T> extends GroupFieldDefinition<T> implements SelectableField
{

    /**
     * Create a new GroupFieldDefinition
     *
     * @param fieldPanelKey the key of the field panel the field is visible
     * @param fieldKey internal key of this field to specify the field in the group for permission checks
     * @param prio the order priority of this field inside the field panel
     */
    public SelectGroupFieldDefinition( String fieldPanelKey, String fieldKey, int prio )
    {
        super( fieldPanelKey, fieldKey, FIELDTYPE_SELECT, prio );
    }

    @Override
    public SelectFieldValue getFieldValue( @Nullable UserGroupInfo userGroup )
    {
        SelectOption v = getValue( userGroup );
        // An option with a null or empty value counts as no selection. For example, an option
        // whose value is "" is still sent as itself but is hidden from the preview.
        boolean selected = v != null && v.getValue() != null && !v.getValue().isEmpty();
        // with no selection an option with an empty value and label is sent, so the client always receives an object
        String jsonValue = new Json().toJson( v == null || v.getValue() == null ? new SelectOption( "", "" ) : v );
        // Both flags are read on every call, so subclass overrides take effect each time the value
        // is built.
        SelectFieldValue fv = new SelectFieldValue( getGroupingType(), getGroupKey(), getFieldKey(), jsonValue, allowsCustomValue() );
        fv.setVisibleInPreview( selected );
        fv.setAllowsMultipleValues( allowsMultipleValues() );
        return fv;
    }

    /**
     * Get the current value for the given group.
     *
     * @param userGroup the group or null if a new group is edited
     * @return the selected option
     */
    public abstract SelectOption getValue( @Nullable UserGroupInfo userGroup );

    /**
     * Get the options of this field.
     *
     * @param userGroup the group or null if a new group is edited
     * @param searchText a text to filter the options
     * @param lastIndex the index after the last option already sent
     * @param count the number of options to return
     * @return the options
     */
    public abstract SelectOptionResult getOptions( @Nullable UserGroupInfo userGroup, String searchText, int lastIndex, int count );

    /**
     * Read by getFieldValue; override it to let the client enter values outside the options.
     */
    @Override
    public boolean allowsCustomValue()
    {
        return false;
    }

    @Override
    public boolean allowsMultipleValues()
    {
        return false;
    }
}
