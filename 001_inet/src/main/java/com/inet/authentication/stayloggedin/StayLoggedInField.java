package com.inet.authentication.stayloggedin;

import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.usersandgroups.api.UserField;

/**
 * User field to store the cookie information for the login
 */
public class StayLoggedInField extends UserField<String>
{
    /**
     * Field singleton instance
     */
    public static final StayLoggedInField stayLoggedIn = new StayLoggedInField();

    /**
     * Creates the field.
     */
    private StayLoggedInField()
    {
        // Stores the user's stay-logged-in sessions as one JSON list string.
        super( "stayloggedin", FieldTypeFactory.auto().withoutSearchTag() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isValueChangeLoggable()
    {
        // Value changes are not logged, because the value holds token hashes.
        return false;
    }
}
