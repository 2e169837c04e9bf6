package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * A field definition for the display of a direct double value. Be carefull that the default getter does not remove
 * point from {@link Double#toString()} and specify only positive value are ok.
 */
public abstract class DoubleGroupFieldDefinition extends GroupFieldDefinition<Double>
{

    /**
     * Create a new GroupFieldDefinition
     * 
     * @param fieldPanelKey the key of the field panel the field is visible
     * @param fieldKey internal key of this field to specify the field in the user account for permission checks
     * @param prio the order priority of this field inside the field panel
     */
    public DoubleGroupFieldDefinition( String fieldPanelKey, String fieldKey, int prio )
    {
        super( fieldPanelKey, fieldKey, "fieldtype_double", prio );
    }

    /**
     * Create a new GroupFieldDefinition
     * 
     * @param fieldPanelKey the key of the field panel the field is visible
     * @param fieldKey internal key of this field to specify the field in the user account for permission checks
     * @param displayEditorType the display and editor type
     * @param prio the order priority of this field inside the field panel
     */
    public DoubleGroupFieldDefinition( String fieldPanelKey, String fieldKey, String displayEditorType, int prio )
    {
        super( fieldPanelKey, fieldKey, displayEditorType, prio );
    }

    @Override
    public FieldValue getFieldValue( UserGroupInfo userGroup )
    {
        // A new group (null) shows 0.0, so it stays out of the preview.
        Double value = 0.0D;
        if( userGroup != null )
        {
            UserGroupField field = UserGroupManager.getRecoveryEnabledInstance().getField( getFieldKey() );
            value = (Double)userGroup.getValue( field );
        }
        // A stored null value gives a null display string. Otherwise Double.toString keeps the
        // decimal point, e.g. 3 is shown as "3.0".
        FieldValue fieldValue = new FieldValue( value == null ? null : value.toString() );
        // Only the integer part is checked, so 0.5 and all negative values are hidden from the
        // preview.
        fieldValue.setVisibleInPreview( value != null && value.intValue() > 0 );
        return fieldValue;
    }

    @Override
    public Double convertFromString( String value )
    {
        try
        {
            // Unparsable text becomes 0 instead of an error, so validation never sees a parse
            // failure for such input.
            return Double.valueOf( value );
        }
        catch( NumberFormatException e )
        {
            return 0D;
        }
    }

}
