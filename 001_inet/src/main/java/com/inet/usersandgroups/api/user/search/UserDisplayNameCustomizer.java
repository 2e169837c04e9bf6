/*
 * Chooses a short display name for a user from a search cache entry and reports which keys that
 * name was taken from. The candidates are tried in a fixed order: first and last name, then the
 * first e-mail address, then the first login setting, and finally the user id. The returned list
 * always starts with "useraccountdisplayname", followed by the keys of the chosen source. The
 * default keys match the ones UserAccountMap provides.
 */
package com.inet.usersandgroups.api.user.search;

import com.inet.search.DisplayNameCustomizer;
import com.inet.search.DisplayNameWithListOfIncludedFields;
import com.inet.search.index.SearchTagProvider;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;
import com.inet.usersandgroups.api.user.LoginSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserDisplayNameCustomizer implements DisplayNameCustomizer
{
    private String firstNameKey;

    private String lastNameKey;

    private String emailKey;

    private String loginIdKey;

    private String loginSettingsKey;

    private String userIdKey;

    /**
     * Creates a new {@link UserDisplayNameCustomizer} with default values.
     */
    public UserDisplayNameCustomizer()
    {
        this( "firstname", "lastname", "email", "loginid", "loginsettings", "useraccountid" );
    }

    /**
     * Create the customizer
     *
     * @param firstNameKey the key for the first name
     * @param lastNameKey the key for the last name
     * @param emailKey the key for the email;
     * @param loginIdKey the key for the login id;
     * @param loginSettingsKey the key for the login settings;
     * @param userIdKey the key for the user id;
     */
    public UserDisplayNameCustomizer( String firstNameKey, String lastNameKey, String emailKey, String loginIdKey,
                                      String loginSettingsKey, String userIdKey )
    {
        this.firstNameKey = firstNameKey;
        this.lastNameKey = lastNameKey;
        this.emailKey = emailKey;
        this.loginIdKey = loginIdKey;
        this.loginSettingsKey = loginSettingsKey;
        this.userIdKey = userIdKey;
    }

    /**
     * Empty strings count as missing, so a first name of "" with a last name of "Smith" yields
     * just "Smith" with the last name key.
     */
    @Override
    public DisplayNameWithListOfIncludedFields getDisplayNameAndListOfIncludedFieldsFor( SearchTagProvider searchTagProvider,
                                                                                        Map<String, Object> cacheEntry )
    {
        List<String> includeFields = new ArrayList<>();
        includeFields.add( "useraccountdisplayname" );

        Object lnObject = cacheEntry.get( lastNameKey );
        Object fnObject = cacheEntry.get( firstNameKey );

        String lastName = lnObject == null ? null : String.valueOf( lnObject );
        String firstName = fnObject == null ? null : String.valueOf( fnObject );

        boolean hasLastName = lastName != null && lastName.length() > 0;
        boolean hasFirstName = firstName != null && firstName.length() > 0;

        if( hasLastName )
        {
            if( hasFirstName )
            {
                StringBuffer name = new StringBuffer();
                name.append( firstName ).append( ' ' ).append( lastName );

                // The combined name must fit in 50 characters: "Anna Smith" has length 10 and is
                // used whole, while a longer combination falls back to the last name alone.
                if( name.length() > 50 )
                {
                    includeFields.add( lastNameKey );
                    return new DisplayNameWithListOfIncludedFields( lastName, includeFields );
                }

                includeFields.add( firstNameKey );
                includeFields.add( lastNameKey );
                return new DisplayNameWithListOfIncludedFields( name.toString(), includeFields );
            }
            includeFields.add( lastNameKey );
            return new DisplayNameWithListOfIncludedFields( lastName, includeFields );
        }

        if( hasFirstName )
        {
            includeFields.add( firstNameKey );
            return new DisplayNameWithListOfIncludedFields( firstName, includeFields );
        }

        Object emailObject = cacheEntry.get( emailKey );

        String email = emailObject == null ? null : String.valueOf( emailObject );
        // The raw e-mail value, possibly null, is handed to the helper, and only its first address
        // is shown.
        String firstEmail = EmailAddressHelper.get().getFirstEmailAddress( email );

        if( firstEmail != null )
        {
            includeFields.add( emailKey );
            return new DisplayNameWithListOfIncludedFields( firstEmail, includeFields );
        }

        Object loginSettingsO = cacheEntry.get( loginSettingsKey );

        // Only the first entry of a non-empty list is used, and only if it is a LoginSettings
        // object; both the login id and login settings keys are then reported.
        if( loginSettingsO instanceof List && !( (List<?>)loginSettingsO ).isEmpty() )
        {
            Object object = ( (List<?>)loginSettingsO ).get( 0 );
            if( object instanceof LoginSettings )
            {
                String loginSettings = ( (LoginSettings)object ).getDisplayName();
                includeFields.add( loginIdKey );
                includeFields.add( loginSettingsKey );
                return new DisplayNameWithListOfIncludedFields( loginSettings, includeFields );
            }
        }

        // Last resort; if the id key is missing, String.valueOf turns null into the text "null".
        String id = String.valueOf( cacheEntry.get( userIdKey ) );
        includeFields.add( userIdKey );
        return new DisplayNameWithListOfIncludedFields( id, includeFields );
    }

}
