package com.inet.usersandgroups.api.user.fields;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;

/**
 * Default field for the last name.
 */
public class FieldLastName extends UserField<String>
{

    /**
     * The key of the field.
     */
    public static final String KEY = "lastname";

    /**
     * Create a new field.
     */
    public FieldLastName()
    {
        // The default value "" matches what getValidOrDefaultValue returns for null.
        super( KEY, "", FieldTypeFactory.auto().withSearchPrio( 1200 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getValidOrDefaultValue( String value, GUID userID )
    {
        // Null is mapped to the constructor default "", and only non-null values reach the
        // superclass.
        if( value == null )
            return "";
        return super.getValidOrDefaultValue( value, userID );
    }

    /**
     * Throws if the String is null or too long (limit 50 characters).
     *
     * @param value a String that should be checked, not null
     */
    @Override
    public void validate( String value )
    {
        super.validate( value );
        // Null is rejected here, even though getValidOrDefaultValue would accept it and return "".
        BasicFieldValidation.throwIfNull( value );
        // A value of exactly 50 characters passes.
        BasicFieldValidation.throwIfLengthExceedsLimit( value, 50 );
    }
}
