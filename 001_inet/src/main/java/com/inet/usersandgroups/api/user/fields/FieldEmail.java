package com.inet.usersandgroups.api.user.fields;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.id.GUID;
import com.inet.search.tokenizers.EmailAddressTokenizer;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Default field for the email address
 */
public class FieldEmail extends UserField<String>
{

    /**
     * The key of the field.
     */
    public static final String KEY = "email";

    /**
     * Create a new field.
     */
    public FieldEmail()
    {
        // The email field gets a custom tokenizer, unlike the name and note fields, which use the
        // default one.
        super( KEY, "", FieldTypeFactory.auto().withTokenizer( createTokenizer() ).withSearchPrio( 1000 ) );
    }

    /**
     * Creates a new tokenizer which returns a single null token for empty values in context 3.
     *
     * @return the new {@link SearchTokenizer}.
     */
    private static SearchTokenizer createTokenizer()
    {
        EmailAddressTokenizer tokenizer = new EmailAddressTokenizer();
        // One EmailAddressTokenizer instance is shared by every call of the returned lambda.
        return ( value, context ) -> {
            Set<String> list = tokenizer.tokens( value, context );
            // Only context 3 turns an empty token set into a single null token. Every other
            // context gets the empty set back unchanged.
            if( list.isEmpty() && context == 3 )
            {
                // allow searching for an empty value
                return Collections.singleton( null );
            }
            return list;
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getValidOrDefaultValue( String value, @Nullable GUID userID )
    {
        // Null becomes the empty default here, so the helper never receives null.
        if( value == null )
            return "";
        // The helper gets the same 100 character limit that validate enforces.
        return EmailAddressHelper.get().getValidOrDefaultValue( this, value, 100, userID );
    }

    /**
     * Validates that a String is either empty or has a valid Email Address with length that does not exceed 100
     * characters.
     * @param value the value to check, not null
     */
    @Override
    public void validate( String value )
    {
        // The superclass checks run first, then null, then length. An over-long value therefore
        // fails on length before any address check runs.
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
        BasicFieldValidation.throwIfLengthExceedsLimit( value, 100 );
        EmailAddressHelper.get().throwIfContainsInvalidEmailAddresses( value );
    }
}
