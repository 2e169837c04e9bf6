package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.field.ConfigurableDefaultValue;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.values.BooleanFieldValue;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Boolean field abstract implementation
 */
public abstract class BooleanUserFieldDefinition extends UserFieldDefinition<Boolean>
                                                 implements
                                                 ConfigurableDefaultValue
{

    /**
     * Boolean field
     *
     * @param groupKey the group key
     * @param fieldKey the field key
     * @param prio the priority in the group
     */
    public BooleanUserFieldDefinition( String groupKey, String fieldKey, int prio )
    {
        super( groupKey, fieldKey, "fieldtype_boolean", prio );
    }

    /**
     * Boolean field
     *
     * @param groupKey the group key
     * @param userField the user field
     * @param prio the priority in the group
     */
    public BooleanUserFieldDefinition( String groupKey, UserField<Boolean> userField, int prio )
    {
        super( groupKey, "fieldtype_boolean", prio, userField );
    }

    /**
     * Boolean field
     *
     * @param groupKey the group key
     * @param fieldKey the field key
     * @param displayType the field display type
     * @param prio the priority in the group
     */
    public BooleanUserFieldDefinition( String groupKey, String fieldKey, String displayType, int prio )
    {
        super( groupKey, fieldKey, displayType, prio );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldValue getFieldValue( UserAccount user )
    {
        Boolean boolValue = null;
        if( user != null )
        {
            // With a user, the stored value is used even when null; the default applies only when
            // there is no user.
            boolValue = user.getValue( UserManager.getRecoveryEnabledInstance().getField( getFieldKey() ) );
        }
        else
        {
            boolValue = this.getDefaultValue();
        }
        if( boolValue == null )
        {
            // A missing value shows as false.
            boolValue = Boolean.FALSE;
        }
        FieldValue fieldValue = new BooleanFieldValue( boolValue.toString(), getLabel() );
        fieldValue.setEnabled( isEnabled() );
        return fieldValue;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public Object valueFromDisplayValue( @Nonnull String displayValue )
    {
        if( getUserField() != null && getUserField().getFieldType() != null )
        {
            try
            {
                // The field type's own parsing is preferred. Types that do not support it throw
                // UnsupportedOperationException and fall back to Boolean.valueOf.
                return getUserField().getFieldType().valueOf( displayValue );
            }
            catch( UnsupportedOperationException e )
            {
                // ignore. This will be thrown for none boolean implementations
            }
        }
        // Boolean.valueOf is true only for "true" in any case; anything else gives false, never
        // null.
        return Boolean.valueOf( displayValue );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean convertFromString( String value )
    {
        return Boolean.valueOf( value );
    }
}
