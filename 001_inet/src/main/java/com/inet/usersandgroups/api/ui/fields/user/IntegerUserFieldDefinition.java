/*
 * Shows and parses whole-number values for a user field. getFieldValue reads the user's stored
 * value, or the configured default when no user is given, and exposes it as text that is previewed
 * only when present. valueFromDisplayValue first lets the field's own type parse the input and
 * falls back to plain decimal parsing when that type does not support it, while convertFromString
 * always parses directly.
 */
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.field.ConfigurableDefaultValue;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Integer field abstract implementation
 */
public abstract class IntegerUserFieldDefinition extends UserFieldDefinition<Integer>
                                                 implements
                                                 ConfigurableDefaultValue
{

    /**
     * Integer field
     *
     * @param groupKey the group key
     * @param userField the user field
     * @param prio the priority in the group
     */
    public IntegerUserFieldDefinition( String groupKey, UserField<Integer> userField, int prio )
    {
        // The display type is fixed as "fieldtype_integer"; the field is bound to the given user
        // field.
        super( groupKey, "fieldtype_integer", prio, userField );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldValue getFieldValue( UserAccount user )
    {
        // The initial 0 is overwritten in both branches, so a null result is still possible and is
        // handled below.
        Integer longValue = 0;
        if( user != null )
        {
            longValue = user.getValue( UserManager.getRecoveryEnabledInstance().getField( getFieldKey() ) );
        }
        else
        {
            longValue = this.getDefaultValue();
        }
        // Null becomes null text and hides the field from the preview; any number, including 0, is
        // shown.
        FieldValue fieldValue = new FieldValue( longValue != null ? longValue.toString() : null );
        fieldValue.setVisibleInPreview( longValue != null );
        fieldValue.setEnabled( isEnabled() );
        return fieldValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer convertFromString( String value )
    {
        try
        {
            // Integer.valueOf throws NumberFormatException for null, non-numeric or out-of-range
            // text, so "12a" and "2147483648" both yield null.
            return Integer.valueOf( value );
        }
        catch( NumberFormatException e )
        {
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
                // Only UnsupportedOperationException from the field type leads to the plain parse
                // below; any other exception from it is passed on to the caller.
                return getUserField().getFieldType().valueOf( displayValue );
            }
            catch( UnsupportedOperationException e )
            {
                // ignore. This will be thrown for none integer implementations
            }
        }

        try
        {
            // Unlike the path above, this fallback turns unparseable input into null instead of
            // throwing.
            return Integer.valueOf( displayValue );
        }
        catch( NumberFormatException e )
        {
            return null;
        }
    }
}
