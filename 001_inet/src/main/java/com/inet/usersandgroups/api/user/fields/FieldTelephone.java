package com.inet.usersandgroups.api.user.fields;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.id.GUID;
import com.inet.search.tokenizers.TelephoneNumberTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;

/**
 * Default field for telephone-numbers.
 */
public class FieldTelephone extends UserField<String>
{

    /**
     * The key of the field.
     */
    public static final String KEY = "telephone";

    /**
     * Create a new field.
     */
    public FieldTelephone()
    {
        // The TelephoneNumberTokenizer replaces the default tokenizer for searching this field.
        super( KEY, "", FieldTypeFactory.auto().withSearchPrio( 800 ).withTokenizer( new TelephoneNumberTokenizer() ) );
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
        // Null is rejected here, even though getValidOrDefaultValue would turn it into "".
        BasicFieldValidation.throwIfNull( value );
        // A value of exactly 50 characters passes.
        BasicFieldValidation.throwIfLengthExceedsLimit( value, 50 );
    }
}
