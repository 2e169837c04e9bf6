package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.field.ConfigurableDefaultValue;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Double field abstract implementation
 */
public abstract class DoubleUserFieldDefinition extends UserFieldDefinition<Double>
                                                implements
                                                ConfigurableDefaultValue
{

    /**
     * Double field
     *
     * @param groupKey the group key
     * @param userField the user field
     * @param prio the priority in the group
     */
    public DoubleUserFieldDefinition( String groupKey, UserField<Double> userField, int prio )
    {
        super( groupKey, "fieldtype_double", prio, userField );
    }

    /**
     * Double field
     *
     * @param groupKey the group key
     * @param userField the user field
     * @param displayType the field display type
     * @param prio the priority in the group
     */
    public DoubleUserFieldDefinition( String groupKey, UserField<Double> userField, String displayType, int prio )
    {
        super( groupKey, displayType, prio, userField );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldValue getFieldValue( UserAccount user )
    {
        // The initial 0.0 is always overwritten. A null from the store or the default gives no
        // text and hides the preview.
        Double doubleValue = 0.0d;
        if( user != null )
        {
            doubleValue = user.getValue( UserManager.getRecoveryEnabledInstance().getField( getFieldKey() ) );
        }
        else
        {
            doubleValue = this.getDefaultValue();
        }
        FieldValue fieldValue = new FieldValue( doubleValue == null ? null : doubleValue.toString() );
        fieldValue.setVisibleInPreview( doubleValue != null );
        fieldValue.setEnabled( isEnabled() );
        return fieldValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Double convertFromString( String value )
    {
        try
        {
            return Double.valueOf( value );
        }
        catch( NumberFormatException | NullPointerException e )
        {
            // Null and unparsable text both give null instead of throwing.
            return null;
        }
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
                // The field type's parsing is preferred. Types without it throw
                // UnsupportedOperationException and fall back to plain parsing.
                return getUserField().getFieldType().valueOf( displayValue );
            }
            catch( UnsupportedOperationException e )
            {
                // ignore. This will be thrown for none double implementations
            }
        }
        try
        {
            // Double.valueOf accepts "NaN", "Infinity" and "1e3", but not locale separators such
            // as "1,5".
            return Double.valueOf( displayValue );
        }
        catch( NumberFormatException | NullPointerException e )
        {
        }
        return null;
    }
}
