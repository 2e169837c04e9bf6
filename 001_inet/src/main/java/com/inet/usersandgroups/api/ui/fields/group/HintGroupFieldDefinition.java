package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * Field to display a hint.
 */
public abstract class HintGroupFieldDefinition extends GroupFieldDefinition<String>
{

    /**
     * @param fieldPanelKey the key of the field panel the field is visible
     * @param prio the order priority of this field inside the field panel
     */
    public HintGroupFieldDefinition( String fieldPanelKey, int prio )
    {
        // The key is null, so there is no stored value, base validation is skipped, and there are
        // no associated keys.
        super( fieldPanelKey, null, "fieldtype_hint", prio );
    }

    @Override
    public FieldValue getFieldValue( UserGroupInfo userGroup )
    {
        String value = getHint();
        FieldValue fieldValue = new FieldValue( value );
        // A hint never appears in the preview.
        fieldValue.setVisibleInPreview( false );
        return fieldValue;
    }

    @Override
    public String convertFromString( String value )
    {
        // Hints are not edited, so the string is passed through unchanged.
        return value;
    }

    @Override
    public String getLabel()
    {
        if( showHintLabel() )
        {
            return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.hint" );
        }
        // A null label means no label is shown.
        return null;
    }

    /**
     * Hint label should be displayed in edit mode. In view mode no label will be shown by default.
     * 
     * @return true to show hint label
     */
    public boolean showHintLabel()
    {
        return false;
    }

    /**
     * The field value used for the hint display.
     * 
     * @return the hint
     */
    public abstract String getHint();
}
