package com.inet.usersandgroups.api.user.fields;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;

/**
 * A {@link UserField} that specifies a Blocking Notice as String.
 *
 */
public class FieldUserBlockingNotice extends UserField<String>
{

    /**
     * The key of the field.
     */
    public static final String KEY = "blockingnotice";

    /**
     * Create a new field.
     */
    public FieldUserBlockingNotice()
    {
        // Unlike the other default fields, the default is null, and the field is left out of text
        // search.
        super( KEY, null, FieldTypeFactory.auto().withSearchPrio( 905 ).withShowInTextSearch( false ) );
    }

    /**
     * Validate that the String is not too long.
     * @param value notice that should be saved, may be null
     */
    @Override
    public void validate( String value )
    {
        super.validate( value );
        // Null is treated as empty, so a missing notice always passes the length check.
        value = value == null ? "" : value;
        BasicFieldValidation.throwIfLengthExceedsLimit( value, 1000 );
    }

}
