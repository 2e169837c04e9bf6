/*
 * Holds the stored state of one user account: type, times, active flag, field values as JSON text,
 * logins and permission keys. The public constructor copies the given login list and permission
 * set. The private constructor is left to JSON reading and may leave collections null, so each
 * collection getter handles null itself. The static helpers build an inactive placeholder for data
 * that can't be read and merge lists of login settings.
 */
package com.inet.usersandgroups.user.persistence;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccountType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Data of a user account as it is stored in the JSON file of the account.
 */
@JsonData
public class UserPersistenceUnit
{

    private UserAccountType accountType;

    private long lastModified;

    private long lastAccess;

    private boolean active;

    /**
     * field key to the JSON value of the field
     */
    private HashMap<String, String> fields;

    private ArrayList<LoginSettings> loginSettings;

    private HashSet<String> permissions;

    /**
     * Used for JSON deserialization.
     */
    private UserPersistenceUnit()
    {
    }

    /**
     * Creates the data of an account.
     *
     * @param accountType the type of the account
     * @param lastModified the time of the last modification
     * @param lastAccess the time of the last access
     * @param active true if the account is active
     * @param fields field key to the JSON value of the field
     * @param loginSettings the logins of the account
     * @param permissions the keys of the permissions of the account
     */
    public UserPersistenceUnit( UserAccountType accountType, long lastModified, long lastAccess, boolean active,
                                HashMap<String, String> fields, List<LoginSettings> loginSettings, Set<String> permissions )
    {
        this.accountType = accountType;
        this.lastModified = lastModified;
        this.lastAccess = lastAccess;
        this.active = active;
        this.fields = fields;
        // The logins and permissions are copied into new collections, so later changes to the
        // caller's list or set do not reach this object. The fields map is kept as the same
        // instance.
        this.loginSettings = new ArrayList<>( loginSettings );
        this.permissions = new HashSet<>( permissions );
    }

    /**
     * In case the persisted data of an account can not be read, this creates an inactive replacement without data.
     *
     * @return the replacement, never null
     */
    public static UserPersistenceUnit createReplacementForCorruptedData()
    {
        long now = System.currentTimeMillis();
        // The placeholder is a Standard account, modified now, never accessed (0), inactive, with
        // no fields, logins or permissions.
        return new UserPersistenceUnit( UserAccountType.Standard, now, 0, false, new HashMap<>(), new ArrayList<>(),
                                        new HashSet<>() );
    }

    /**
     * Calculates the new list of login settings. The settings to remove are removed first, then the settings to add
     * are appended if they are not contained already.
     *
     * @param current the current login settings
     * @param toAdd the settings to add
     * @param toRemove the settings to remove
     * @return the new list
     */
    public static List<LoginSettings> updateLoginSettings( List<LoginSettings> current, List<LoginSettings> toAdd,
                                                           List<LoginSettings> toRemove )
    {
        List<LoginSettings> result = new ArrayList<>( current );
        // removeAll compares by equals and drops every equal entry, duplicates included. Example:
        // current [A,B], toAdd [B,C], toRemove [A] gives [B,C]. An entry in both toAdd and
        // toRemove ends up present, because removal runs first.
        result.removeAll( toRemove );
        for( LoginSettings settings : toAdd )
        {
            // The contains check also stops duplicates within toAdd from being appended twice.
            if( !result.contains( settings ) )
            {
                result.add( settings );
            }
        }
        return result;
    }

    /**
     * @return the type of the account
     */
    public UserAccountType getAccountType()
    {
        return accountType;
    }

    /**
     * @return the time of the last modification
     */
    public long getLastModified()
    {
        return lastModified;
    }

    /**
     * @return the time of the last access
     */
    public long getLastAccess()
    {
        return lastAccess;
    }

    /**
     * @return true if the account is active
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * @return field key to the JSON value of the field, a mutable map
     */
    public HashMap<String, String> getFields()
    {
        // The new map is stored in the field, so entries that callers put into the returned map
        // are kept even after reading JSON without fields.
        if( fields == null )
        {
            fields = new HashMap<>();
        }
        return fields;
    }

    /**
     * @return the logins of the account
     */
    public List<LoginSettings> getLoginSettings()
    {
        // When the field is null, a new empty list is returned but not stored, so additions to it
        // are not kept. Otherwise the internal list itself is returned.
        return loginSettings == null ? new ArrayList<>() : loginSettings;
    }

    /**
     * @return the keys of the permissions of the account
     */
    public Set<String> getPermissions()
    {
        // Same rule as for the logins: on null, an unstored empty set is returned; otherwise the
        // field itself.
        return permissions == null ? new HashSet<>() : permissions;
    }
}
