package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * A {@link com.inet.usersandgroups.api.ui.Type#group} field definition for the name of a group.
 */
public class GroupNameFieldDefinition extends GroupFieldDefinition<String>
{

    /**
     * Create a new GroupNameFieldDefinition
     * 
     * @param fieldPanelKey the key of the field panel the field is visible
     * @param prio the order priority of this field inside the field panel
     */
    public GroupNameFieldDefinition( String fieldPanelKey, int prio )
    {
        // Uses the fixed key "groupname" with a plain string editor.
        super( fieldPanelKey, "groupname", "fieldtype_string", prio );
    }

    /**
     * Create a new GroupFieldDefinition
     * 
     * @param fieldPanelKey the key of the field panel the field is visible
     * @param fieldKey internal key of this field to specify the field in the user account for permission checks
     *            <p>
     * @param displayEditorType the display and editor type
     * @param prio the order priority of this field inside the field panel
     */
    public GroupNameFieldDefinition( String fieldPanelKey, String fieldKey, String displayEditorType, int prio )
    {
        super( fieldPanelKey, fieldKey, displayEditorType, prio );
    }

    @Override
    public FieldValue getFieldValue( UserGroupInfo userGroup )
    {
        String value = "";
        if( userGroup != null )
        {
            // A new group (null) shows an empty name, which keeps it out of the preview.
            value = userGroup.getName();
        }
        FieldValue fieldValue = new FieldValue( value );
        fieldValue.setVisibleInPreview( value != null && !value.isEmpty() );
        return fieldValue;
    }

    @Override
    public String convertFromString( String value )
    {
        // Surrounding whitespace is removed. Null stays null, so validate then reports that the
        // name is not set.
        return value != null ? value.trim() : value;
    }

    @Override
    public String getLabel()
    {
        return UsersAndGroups.getFieldDisplayName( "groupname" );
    }

    @Override
    public void validate( Object value ) throws ClientMessageException
    {
        // Checks run in this order: base field validation, then non-blank, then the 100 character
        // limit.
        super.validate( value );
        if( value == null || ((String)value).trim().isEmpty() )
        {
            throw new ClientMessageException( UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.validation.namenotset" ) );
        }
        try
        {
            BasicFieldValidation.throwIfLengthExceedsLimit( (String)value, 100 );
        }
        catch( Throwable e )
        {
            // The message is passed through without the label prefix the base class adds.
            throw new ClientMessageException( e.getMessage() );
        }
    }

    @Override
    public void save( UserGroupInfo userGroup, UserGroupUpdateData userGroupUpdateData, Object value )
    {
        // The name is stored as the group's name, not as generic field data under the key.
        userGroupUpdateData.setName( (String)value );
    }

    @Override
    public boolean isAvailable( UserGroupInfo userAccount )
    {
        // Always available, with no permission check, unlike the base class.
        return true;
    }

}
