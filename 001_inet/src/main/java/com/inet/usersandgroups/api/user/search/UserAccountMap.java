/*
 * Exposes one user account as a read-only string-keyed map for the search index and display-name
 * logic. A lookup first checks the supplied index fields, whose values come straight from the
 * account, and otherwise falls back to a fixed set of computed keys such as account id, active and
 * locked flags, login ids, permissions and auth group names. Auth group names come either from a
 * set given to the constructor or are loaded through the persistence on each request. The full
 * entry set is built on the first call and cached, so later changes to the account are not seen by
 * it.
 */
package com.inet.usersandgroups.api.user.search;

import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.BaseUserManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.api.user.persistence.UserPersistence;
import com.inet.usersandgroups.user.search.SearchTagActive;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@SuppressWarnings("unchecked")
class UserAccountMap extends AbstractMap<String, Object>
{

    /**
     * Computed keys that entrySet evaluates through getSpecialValue; each must have a matching
     * case there, or it never appears in the entry set.
     */
    private static final String[] specialKeys = new String[]{ "useraccountid", "active", "locked",
                                                              "useraccountdisplayname", "loginsettings", "loginid",
                                                              "useraccounttype", "permissions", "authgroupname",
                                                              "lastaccess" };

    private final UserAccount account;

    private final Map<String, UserField> fieldsByKey;

    /**
     * Set only by the first constructor; used to load auth group names when no preset set was
     * given.
     */
    private UserPersistence persistence;

    /**
     * it is used, if the info is provided externally instead of the lazy load through persistence
     */
    private Set<String> authGroupNames;

    /**
     * Built lazily by the first entrySet call and then returned unchanged.
     */
    private Set<Entry<String, Object>> entries;

    UserAccountMap( @Nonnull UserAccount account, @Nonnull Map<String, UserField> fieldsByKey,
                    @Nullable UserPersistence persistence )
    {
        this.account = account;
        this.fieldsByKey = fieldsByKey;
        this.persistence = persistence;
    }

    /**
     * Create a new {@link UserAccountMap}.
     *
     * @param account the account with the data
     * @param fieldsByKey list of fields that are part of the index
     * @param authGroupNames the already loaded auth group names for the user
     */
    UserAccountMap( @Nonnull UserAccount account, @Nonnull Map<String, UserField> fieldsByKey,
                    @Nullable Set<String> authGroupNames )
    {
        this.account = account;
        this.fieldsByKey = fieldsByKey;
        this.authGroupNames = authGroupNames;
    }

    /**
     * Keys are expected to be strings, since any key that is not an index field is cast to String
     * for the special lookup. A Boolean index field becomes 1 or 0, so TRUE is returned as 1.
     */
    @Override
    @Nullable
    public Object get( Object key )
    {
        // fields of the index are read directly from the account, booleans are mapped to 1 and 0
        UserField userField = fieldsByKey.get( key );
        if( userField != null )
        {
            Object obj = account.getValue( userField );
            if( obj != null && userField.getValueType() == Boolean.class )
            {
                obj = ( (Boolean)obj ).booleanValue() ? 1 : 0;
            }
            return obj;
        }
        return getSpecialValue( (String)key );
    }

    @Nullable
    private Object getSpecialValue( String key )
    {
        switch( key )
        {
            case "useraccountid":
                return account.getID().toString();
            case "useraccountdisplayname":
                return account.getDisplayName();
            case "active":
                return SearchTagActive.valueAsInt( account.isActive() );
            case "locked":
                // An account counts as locked when the locked field holds any non-null value,
                // giving 1, else 0.
                return SearchTagActive.valueAsInt( account.getValue( UsersAndGroups.FIELD_USER_LOCKED ) != null );
            case "loginsettings":
                return account.getLoginSettings();
            case "loginid":
                // Joins the display names of all login settings, for example two settings give "a,
                // b"; no settings give an empty string.
                return account.getLoginSettings().stream()
                              .map( settings -> settings.getDisplayName() )
                              .collect( Collectors.joining( ", " ) );
            case "useraccounttype":
                return account.getAccountType();
            case "permissions":
                // The master account is reported with every permission, regardless of what is
                // stored for it.
                if( UserManager.MASTER_ACCOUNT_ID.equals( account.getID() ) )
                {
                    return new HashSet<Permission>( Arrays.asList( Permission.values() ) );
                }
                // do not return permissions without granted ancestor permissions
                return Permission.filterOutPermissionsWithoutGrantedAncestorPermissions(
                        account.getPermissionsIncludingInactive() );
            case "lastaccess":
                return account.getLastAccess();
            case "authgroupname":
                // A preset set from the second constructor wins; otherwise the names are loaded
                // from persistence on every call, and with neither source the key is treated as
                // absent.
                if( authGroupNames != null )
                {
                    return authGroupNames;
                }
                if( persistence != null )
                {
                    return BaseUserManager.loadAuthGroupNames( persistence, account.getID() );
                }
                return null;
            default:
        }
        return null;
    }

    @Override
    public Set<Entry<String, Object>> entrySet()
    {
        // Only index fields the account actually carries are copied, with their raw values.
        // Special keys are put afterwards, so a field key equal to a special key ends up with the
        // special value, and special keys whose value is null are left out.
        if( entries == null )
        {
            Set<?> extraFields = account.getIncludedFields();
            Map<String, Object> test = new HashMap<>();
            for( UserField field : fieldsByKey.values() )
            {
                if( extraFields.contains( field ) )
                {
                    test.put( field.getKey(), account.getValue( field ) );
                }
            }

            for( String key : specialKeys )
            {
                Object value = getSpecialValue( key );
                if( value != null )
                {
                    test.put( key, value );
                }
            }

            entries = Collections.unmodifiableSet( test.entrySet() );
        }
        return entries;
    }
}
