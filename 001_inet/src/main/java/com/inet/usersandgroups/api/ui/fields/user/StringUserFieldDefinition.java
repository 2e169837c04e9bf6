package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.field.ConfigurableDefaultValue;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A UserFieldDefinition for Fields which are saved as strings
 */
public abstract class StringUserFieldDefinition extends UserFieldDefinition<String> implements ConfigurableDefaultValue
{

    /**
     * Creates a new instance of StringUserFieldDefinition
     *
     * @param groupKey the group key of this field
     * @param sortPrio the sort priority of this field relative to the user group
     * @param uf       the field that should managed by this definition
     */
    public StringUserFieldDefinition( String groupKey, int sortPrio, UserField<String> uf )
    {
        super( groupKey, "fieldtype_string", sortPrio, uf );
    }

    /**
     * Creates a new instance of StringUserFieldDefinition
     *
     * @param groupKey the group key of this field
     * @param displayType the display type of this field
     * @param sortPrio the sort priority of this field relative to the user group
     * @param uf the related field this definition is based on
     */
    public StringUserFieldDefinition( String groupKey, String displayType, int sortPrio, UserField<String> uf )
    {
        super( groupKey, displayType, sortPrio, uf );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldValue getFieldValue( UserAccount ua )
    {
        String l = "";
        if( ua != null )
        {
            // For an existing account the stored value is used, not the default, even when the
            // stored value is empty.
            l = ua.getValue( UserManager.getRecoveryEnabledInstance().getField( getFieldKey() ) );
        }
        else
        {
            // A user not yet created is shown the configured default value.
            l = getDefaultValue();
        }
        FieldValue fv = new FieldValue( l );
        // Hidden in the preview when the value is null or empty.
        fv.setVisibleInPreview( l != null && !l.isEmpty() );
        fv.setEnabled( isEnabled() );
        return fv;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertFromString(String value)
    {
        // The stored form and the value are the same string.
        return value;
    }

    @Nullable
    @Override
    public Object valueFromDisplayValue( @Nonnull String displayValue )
    {
        // Taken unchanged. An empty display value stays an empty string, not null.
        return displayValue;
    }
}
