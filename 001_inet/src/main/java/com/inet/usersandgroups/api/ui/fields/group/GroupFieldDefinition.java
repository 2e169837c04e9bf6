package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.http.ClientMessageException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The general field definition for a {@link UserGroupField}
 */
@SuppressWarnings( "serial" )
public abstract class GroupFieldDefinition<T> extends FieldDefinition
{

    /**
     * Create a new GroupFieldDefinition
     * 
     * @param fieldPanelKey the key of the field panel the field is visible
     * @param fieldKey internal key of this field to specify the field in the user account for permission checks
     * @param displayEditorType the display and editor type
     * @param prio the order priority of this field inside the field panel
     *        <p>
     */
    public GroupFieldDefinition( String fieldPanelKey, String fieldKey, String displayEditorType, int prio )
    {
        // Every subclass is bound to Type.group. T is the type produced by convertFromString,
        // while validate and save take the raw Object.
        super( fieldPanelKey, Type.group, fieldKey, displayEditorType, prio );
    }

    /**
     * The field value for the given group.
     * 
     * @param userGroup the group or null if a new group is edited
     * @return the field value for the display dialog
     */
    public abstract FieldValue getFieldValue( @Nullable UserGroupInfo userGroup );

    /**
     * Get a list of all field keys which are used when the field panel of this field changed.
     * 
     * @return the list
     */
    public List<String> getAssociatedFieldKeys()
    {
        String fieldKey = getFieldKey();
        // A field without a key, such as a hint, has no associated keys.
        return fieldKey == null ? Collections.emptyList() : List.of( fieldKey );
    }

    /**
     * Convert the value from given string
     * 
     * @param value the string value
     * @return the value
     */
    public abstract T convertFromString( String value );

    /**
     * Validate the given value
     * 
     * @param value the value to set
     * @throws ClientMessageException if the value not valid
     */
    public void validate( Object value ) throws ClientMessageException
    {
        // If no UserGroupField is registered under this key, no field-level validation happens.
        UserGroupField field = UserGroupManager.getRecoveryEnabledInstance().getField( getFieldKey() );
        if( field != null )
        {
            try
            {
                field.validate( value );
            }
            catch( Throwable e )
            {
                // Any failure is prefixed with the label, e.g. a label "Name" and message "too
                // long" give "Name: too long".
                throw new ClientMessageException( getLabel() + ": " + e.getMessage() );
            }
        }
    }

    /**
     * Save the given value
     * 
     * @param userGroup the current group or null if a new group is edited
     * @param userGroupUpdateData the data to update
     * @param value the value to set
     */
    public void save( UserGroupInfo userGroup, UserGroupUpdateData userGroupUpdateData, Object value )
    {
        // The default stores the raw value under the field key. Subclasses that map to group
        // properties (name, parent, members) override this.
        userGroupUpdateData.addUserGroupData( getFieldKey(), value );
    }

    /**
     * Check if this field is available for the given group and the current logged in user
     * 
     * @param userGroup the group to check
     * @return true if available
     */
    public boolean isAvailable( UserGroupInfo userGroup )
    {
        // By default, availability depends only on the current user's admin permission, not on the
        // group.
        return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN );
    }
}
