package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A UserFieldDefinition for Fields which are saved as time
 *
 */
public abstract class TimeUserFieldDefinition extends UserFieldDefinition<String>
{

    /**
     * Creates a new instance of TimeUserFieldDefinition
     *
     * @param groupKey the group key of this field
     * @param prio prio of this definition
     * @param userField the field that should managed by this definition
     */
    public TimeUserFieldDefinition( String groupKey, int prio, UserField<String> userField )
    {
        super( groupKey, "fieldtype_time", prio, userField );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldValue getFieldValue( UserAccount ua )
    {
        // A user not yet created is shown the configured default value.
        String l = null;
        if( ua != null )
        {
            l = ua.getValue( UserManager.getRecoveryEnabledInstance().getField( getFieldKey() ) );
        }
        else
        {
            l = getDefaultValue();
        }
        FieldValue fv = new FieldValue( l == null ? null : l.toString() );
        // isBlank also hides values made only of whitespace, unlike the string field, which hides
        // only empty values.
        fv.setVisibleInPreview( l != null && !l.isBlank() );
        fv.setEnabled( isEnabled() );
        return fv;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String convertFromString( String value )
    {
        // The time stays in its stored string form.
        return value;
    }

    @Nullable
    @Override
    public Object valueFromDisplayValue( @Nonnull String displayValue )
    {
        // Taken unchanged.
        return displayValue;
    }
}
