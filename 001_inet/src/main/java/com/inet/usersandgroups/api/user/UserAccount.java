package com.inet.usersandgroups.api.user;

import com.inet.cache.MemorySize;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Class representing user account data.
 */
public class UserAccount implements MemorySize
{

    private final GUID accountID;

    private final UserAccountType accountType;

    private final boolean active;

    private final long lastModified;

    private final long lastAccess;

    private final MutableUserData userData;

    /**
     * Holds every permission passed in. The permissions field holds only those whose key resolves
     * through Permission.valueOf.
     */
    private final Set<Permission> permissionsIncludingInactive;

    private final Set<Permission> permissions;

    private final List<LoginSettings> loginSettings;

    /**
     * Creates a new account with the given values.
     * 
     * @param accountID account ID
     * @param accountType type
     * @param lastModified last modification timestamp
     * @param lastAccess last access timestamp
     * @param userData user data
     * @param loginSettings list of contained login settings
     * @param permissions set of permissions associated with this account
     * @param active true if the account is active.
     * @return a new user account representing the given create format.
     */
    public static UserAccount create( @Nonnull GUID accountID, UserAccountType accountType, long lastModified,
                                      long lastAccess, @Nonnull MutableUserData userData,
                                      @Nonnull List<LoginSettings> loginSettings, @Nonnull Set<Permission> permissions,
                                      boolean active )
    {
        return new UserAccount( accountID, accountType, lastModified, lastAccess, userData, loginSettings, permissions, active);
    }

    /**
     * Creates a new active account with the given values.
     * 
     * @param accountID account ID
     * @param accountType type
     * @param lastModified last modification timestamp
     * @param lastAccess last access timestamp
     * @param userData user data
     * @param loginSettings list of contained login settings
     * @param permissions set of permissions associated with this account
     * @return a new user account representing the given create format.
     */
    public static UserAccount createForActiveUser( @Nonnull GUID accountID, UserAccountType accountType,
                                                   long lastModified, long lastAccess, @Nonnull MutableUserData userData,
                                                   @Nonnull List<LoginSettings> loginSettings, @Nonnull Set<Permission> permissions)
    {
        return new UserAccount( accountID, accountType, lastModified, lastAccess, userData, loginSettings, permissions, true);
    }

    /**
     * Creates a new inactive account with the given values.
     * 
     * @param accountID account ID
     * @param accountType type
     * @param lastModified last modification timestamp
     * @param lastAccess last access timestamp
     * @param userData user data
     * @param loginSettings list of contained login settings
     * @param permissions set of permissions associated with this account
     * @return a new user account representing the given create format.
     */
    public static UserAccount createForInactiveUser( @Nonnull GUID accountID, UserAccountType accountType,
                                                     long lastModified, long lastAccess, @Nonnull MutableUserData userData,
                                                     @Nonnull List<LoginSettings> loginSettings, @Nonnull Set<Permission> permissions)
    {
        return new UserAccount( accountID, accountType, lastModified, lastAccess, userData, loginSettings, permissions, false );
    }

    /**
     * Creates a new user account with the given values.
     * 
     * @param accountID account ID
     * @param accountType type
     * @param lastModified last modification timestamp
     * @param lastAccess last access timestamp
     * @param userData user data
     * @param loginSettings list of contained login settings
     * @param permissions set of permissions associated with this account
     * @param active true if the account is active.
     */
    private UserAccount( @Nonnull GUID accountID, UserAccountType accountType, long lastModified, long lastAccess, @Nonnull MutableUserData userData,
                         @Nonnull List<LoginSettings> loginSettings, @Nonnull Set<Permission> permissions, boolean active)
    {
        this.accountID = accountID;
        this.accountType = accountType;
        this.lastModified = lastModified;
        this.lastAccess = lastAccess;
        // The data is copied, so later changes to the caller's MutableUserData do not reach this
        // account. Lazy email validation then happens on this copy when it is first read.
        this.userData = userData.copy();
        // A defensive copy wrapped as unmodifiable, so the getter can return it directly.
        this.loginSettings = Collections.unmodifiableList( new ArrayList<>( loginSettings ) );
        this.permissionsIncludingInactive = Collections.unmodifiableSet( new HashSet<>( permissions ) );
        // valueOf throws IllegalArgumentException for keys it does not know. Such permissions are
        // dropped here but kept in permissionsIncludingInactive.
        this.permissions = Collections.unmodifiableSet( permissions.stream().filter( permission -> {
            try
            {
                Permission.valueOf( permission.getKey() );
                return true;
            }
            catch( IllegalArgumentException e )
            {
                return false;
            }
        } ).collect( Collectors.toSet() ) );
        this.active = active;
    }

    /**
     * Returns the display name of the user account.<br>
     * This name is either <br>
     * &lt;first name&gt; + " " + &lt;last name&gt; <br>
     * or <br>
     * &lt;last name&gt; <br>
     * or <br>
     * &lt;first name&gt; <br>
     * or <br>
     * &lt;first e-mail address&gt; <br>
     * or <br>
     * name of first login<br>
     * or <br>
     * the users identification<br>
     * 
     * @return the display name of the user
     */
    public @Nonnull String getDisplayName()
    {
        String lastname = getValue( UsersAndGroups.FIELD_LASTNAME );
        String name = getValue( UsersAndGroups.FIELD_FIRSTNAME );
        // An empty string counts as missing, the same as null.
        boolean hasLastName = lastname != null && lastname.length() > 0;
        boolean hasFirstName = name != null && name.length() > 0;

        if ( hasLastName )
        {
            if( hasFirstName )
            {
                StringBuilder sb = new StringBuilder();
                sb.append( name ).append( ' ' ).append( lastname );
                // try to limit display name to 50 characters
                if( sb.length() > 50 )
                {
                    // When the joined name exceeds 50 characters, only the last name is used. For
                    // example, a 30-character first name, a space and a 25-character last name
                    // give 56 characters.
                    return lastname;
                }
                return sb.toString();
            }
            return lastname;
        }
        else if( hasFirstName )
        {
            return name;
        }

        // Reading the email through getValue triggers the lazy validation of the stored value. An
        // invalid value yields the field's default.
        String email = getValue( UsersAndGroups.FIELD_EMAIL );
        String emailAddress = EmailAddressHelper.get().getFirstEmailAddress( email );
        // A null result means no address was found, and the name falls through to the login
        // settings.
        if( emailAddress != null )
        {
            return emailAddress;
        }

        // Prevent IndexOutOfBoundsException by checking if loginSettings is empty
        if ( !loginSettings.isEmpty() )
        {
            // Only the first login settings entry is used, in list order.
            return loginSettings.get( 0 ).getDisplayName();
        }
        else
        {
            // This is the last resort. Since accountID is required, the display name is never
            // null.
            return accountID.toString();
        }
    }

    /**
     * @return the ID
     */
    public @Nonnull GUID getID()
    {
        return accountID;
    }

    /**
     * @return the account type
     */
    public UserAccountType getAccountType()
    {
        return accountType;
    }

    /**
     * @return whether account is active
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * @return the lastModified
     */
    public long getLastModified()
    {
        return lastModified;
    }

    /**
     * @return the lastAccess
     */
    public long getLastAccess()
    {
        return lastAccess;
    }

    /**
     * Returns a set of all active (granted and valid) permission keys, that are persisted in the account.
     * 
     * @return set of permissions
     */
    public Set<Permission> getPermissions()
    {
        return permissions;
    }

    /**
     * Returns a set of all persisted permission keys.
     * 
     * @return set of permissions
     */
    public Set<Permission> getPermissionsIncludingInactive()
    {
        return permissionsIncludingInactive;
    }

    /**
     * Returns the list of login settings contained in the account.
     * 
     * An immutable list is returned.
     * 
     * @return list of login settings
     */
    public List<LoginSettings> getLoginSettings()
    {
        return loginSettings;
    }

    /**
     * Filters the login settings in this object to return only those with a given source.
     *
     * @param loginSource source to filter for.
     * @return a list of {@link LoginSettings} with the given source.
     */
    public List<LoginSettings> getLoginSettingsFor( String loginSource )
    {
        return loginSettings.stream().filter( settings -> {
            // The comparison is exact. A null loginSource matches nothing and yields an empty
            // list.
            return settings.getLoginSource().equals( loginSource );
        } ).collect( Collectors.toList() );
    }

    /**
     * Returns the value for an specific user data field.
     * 
     * @param <VALUE> the type of the value
     * @param key field identifier
     * @return the value
     */
    public <VALUE> VALUE getValue( UserField<VALUE> key )
    {
        Object value = userData.get( key );
        // The value is copied, so callers cannot change the account's stored value. A null value
        // is returned as null without calling copyValue.
        return value == null ? null : key.copyValue( (VALUE)value );
    }

    /**
     * Gets all fields with stored values in this account.
     *
     * @return copy of the set of stored {@link UserField} in this account.
     */
    public Set<UserField<Object>> getIncludedFields()
    {
        return userData.getIncludedFields();
    }

    /**
     * Creates an updated user with the new last modification date.
     * 
     * @param lastModified the timestamp
     * @return the new user account
     */
    public UserAccount copyWith( long lastModified )
    {
        // permissionsIncludingInactive is passed, so permissions that do not resolve survive the
        // copy. The constructor filters them again and copies the data once more.
        return create( accountID, accountType, lastModified, this.lastAccess, this.userData, this.loginSettings,
                       this.permissionsIncludingInactive, this.active );
    }

    /**
     * Creates an updated user with the new active status and last modification date.
     * 
     * @param active the active status
     * @param lastModified the timestamp
     * @return the new user account
     */
    public UserAccount copyWith( boolean active, long lastModified )
    {
        return create( accountID, accountType, lastModified, this.lastAccess, this.userData, this.loginSettings,
                       this.permissionsIncludingInactive, active );
    }

    @Override
    public long getSizeInMemory()
    {
        return 328L + userData.getSizeInMemory();
    }

}
