package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The EMail field implementation
 */
public class EmailUserFieldDefinition extends StringListUserFieldDefinition
                                      implements
                                      CoreUserFieldDefinition
{

    /**
     * Email field
     *
     * @param groupKey the group key
     * @param fieldKey the field key
     * @param prio the priority in the group
     */
    public EmailUserFieldDefinition( String groupKey, String fieldKey, int prio )
    {
        super( groupKey, fieldKey, "fieldtype_string_list", prio );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldValue getFieldValue( UserAccount user )
    {
        // Without a user this empty string is not null, so the field default is skipped. The
        // default applies only when a user has no stored value.
        String valueString = "";
        UserField<String> field = UserManager.getRecoveryEnabledInstance().getField( getFieldKey() );
        if( user != null )
        {
            valueString = user.getValue( field );
        }
        if( valueString == null )
        {
            valueString = field.getDefaultValue();
        }
        List<String> valueList = new ArrayList<>();
        // Only valid addresses are shown; invalid stored entries are left out of the display.
        valueList.addAll( EmailAddressHelper.get().getValidEmailAddressesFrom( valueString ) );
        // The client receives the addresses as a JSON array string.
        FieldValue fieldValue = new FieldValue( new Json().toJson( valueList ) );
        fieldValue.setVisibleInPreview( valueList.size() > 0 );
        fieldValue.setEnabled( isEnabled() );
        return fieldValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save( UserAccount user, UserUpdateData userUpdateData, Object value )
    {
        // The client sends a list. Save and validate both convert it to the same single string, so
        // validation checks exactly what is stored.
        super.save( user, userUpdateData, toEmailString( value ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( Object value ) throws ClientMessageException
    {
        super.validate( toEmailString( value ) );
    }

    /**
     * Convert the value from the {@link #save(UserAccount, UserUpdateData, Object)} which is a list of
     * {@link String} to a string representation of all values.
     *
     * @param object the value that was send to server.
     * @return the string that represent all emails.
     */
    @SuppressWarnings( "unchecked" )
    private String toEmailString( Object object )
    {
        // Unchecked cast: a value that is not a List throws here.
        List<String> valueList = (List<String>)object;
        return EmailAddressHelper.get().convertEmailAddressesToString( valueList, false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBatchEditable()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel()
    {
        return UsersAndGroups.FIELD_EMAIL.getLabel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getDefaultValue()
    {
        // The default follows FIELD_EMAIL and is filtered to valid addresses. With no default this
        // returns an empty list, never null.
        String defaultValue = UsersAndGroups.FIELD_EMAIL.getDefaultValue();
        if( defaultValue != null )
            return EmailAddressHelper.get().getValidEmailAddressesFrom( defaultValue );
        else
            return Collections.emptyList();
    }
}
