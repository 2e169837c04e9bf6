package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import java.util.ArrayList;
import java.util.List;

/**
 * A field definition for the display of a list of email addresses in the
 * {@link com.inet.usersandgroups.api.ui.Type#group} type. In the edit mode the values are
 * shown as tags, the separator in this mode is the ',' .
 */
@SuppressWarnings( "serial" )
public abstract class EmailGroupFieldDefinition extends StringListGroupFieldDefinition
{
    /**
     * Create a new key value field definition.
     * 
     * @param fieldPanelKey key of the field panel the field is visible (see:
     *            {@link com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelKeys})
     * @param fieldKey of the field in the user account. This is used for permission checks
     * @param prio the order priority of this field inside the field panel
     */
    public EmailGroupFieldDefinition( String fieldPanelKey, String fieldKey, int prio )
    {
        super( fieldPanelKey, fieldKey, "fieldtype_string_list", prio );
    }

    /**
     * Create a new key value field definition.
     *
     * @param fieldPanelKey key of the field panel the field is visible (see:
     *            {@link com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelKeys})
     * @param fieldKey of the field in the user account. This is used for permission checks
     * @param displayEditorType the display and editor type {@link #getDisplayEditorType()}
     * @param prio the order priority of this field inside the field panel
     */
    public EmailGroupFieldDefinition( String fieldPanelKey, String fieldKey, String displayEditorType, int prio )
    {
        super( fieldPanelKey, fieldKey, displayEditorType, prio );
    }

    @Override
    public FieldValue getFieldValue( UserGroupInfo userGroup )
    {
        String mailAddresses = "";
        // The field is looked up even for a new group, because its default value may be needed
        // below.
        UserGroupField field = UserGroupManager.getRecoveryEnabledInstance().getField( getFieldKey() );
        if( userGroup != null )
        {
            mailAddresses = (String)userGroup.getValue( field );
        }
        // If there is no group, or the group has no value, the field's default value is used.
        if( mailAddresses == null )
        {
            mailAddresses = (String)field.getDefaultValue();
        }

        List<String> emails = new ArrayList<>();
        // Only addresses the helper accepts as valid are displayed. This does not change the
        // stored value.
        emails.addAll( EmailAddressHelper.get().getValidEmailAddressesFrom( mailAddresses ) );

        // The addresses are sent as a JSON array for the tag editor. The preview shows only when
        // at least one valid address remains.
        FieldValue fieldValue = new FieldValue( new Json().toJson( emails ) );
        fieldValue.setVisibleInPreview( emails.size() > 0 );
        return fieldValue;
    }

    @Override
    public void save( UserGroupInfo userGroup, UserGroupUpdateData userGroupUpdateData, Object value )
    {
        // The editor delivers a list, which is joined into the single stored string before saving.
        super.save( userGroup, userGroupUpdateData, convertToEmailString( value ) );
    }

    @Override
    public void validate( Object value ) throws ClientMessageException
    {
        // Validation sees the same joined string that save stores, not the raw list.
        super.validate( convertToEmailString( value ) );
    }

    @SuppressWarnings( "unchecked" )
    private String convertToEmailString( Object value )
    {
        // The value must be a List. Any other object fails at this cast.
        List<String> addresses = (List<String>)value;
        return EmailAddressHelper.get().convertEmailAddressesToString( addresses, false );
    }
    
    @Override
    public boolean isAvailable( UserGroupInfo userAccount )
    {
        // Requires the users and groups manager admin permission, whatever the group.
        return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN );
    }
    
    
}
