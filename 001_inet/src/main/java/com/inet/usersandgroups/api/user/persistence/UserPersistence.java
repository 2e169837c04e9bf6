package com.inet.usersandgroups.api.user.persistence;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This interface defines how the user account entries will be saved to an arbitrary (persistence) backend and loaded
 * again.
 * <p>
 * Although many methods allow to update only certain elements like the user data only, the newly created
 * {@link UserAccount} instance must always be returned as result which must contain all relevant data of the account.
 * The {@link FileSystemUserPersistence} uses the {@link com.inet.usersandgroups.user.persistence.UserPersistenceUnit}
 * class as format.
 */
public interface UserPersistence
{

    /**
     * Initializes the persistence.
     */
    void init();

    /**
     * Saves a new {@link UserAccount}.
     *
     * @param id
     *          the id of the account
     * @param type
     *          the type of the account
     * @param created
     *          the date of creation
     * @param lastAccessed
     *          the date of the last access
     * @param active
     *          flag whether or not this account is activated
     * @param userData
     *          the user data to save
     * @return an account instance that was created from the saved data
     */
    UserAccount saveNew( GUID id, UserAccountType type, long created, long lastAccessed, boolean active,
                         MutableUserData userData );

    /**
     * Updates the given user data object that was obtained by {@link #load(GUID)}.
     * 
     * @param userId
     *          the id of the account where the data should be updated
     * @param lastModified
     *          the timestamp of the last update
     * @param userData
     *          the user data to update
     * @return a new {@link UserAccount} instance representing the updated user account
     */
    UserAccount updateData( GUID userId, long lastModified, MutableUserData userData );


    /**
     * Removes the specified fields from the user data object that was obtained by {@link #load(GUID)}.
     *
     * @param userId
     *          the id of the account to remove each field from
     * @param fields
     *          the list of fields that should be removed
     */
    void removeData( GUID userId, List<UserField<?>> fields );

    /**
     * Updates the permissions of the account.
     *
     * @param userId
     *          the id of the account that should be updated
     * @param lastModified
     *          the timestamp of the last update
     * @param permissionsToAdd
     *          a set with permissions that should be added
     * @param permissionsToRemove
     *          a set with permissions that should be removed
     * @return a new instance of a {@link UserAccount} that represents the given user with all its updates
     */
    UserAccount updatePermissions( GUID userId, long lastModified, Set<String> permissionsToAdd,
                                   Set<String> permissionsToRemove );

    /**
     * Updates the {@link LoginSettings} of this user account.
     *
     * @param userId
     *          the id of the account that should be updated
     * @param lastModified
     *          the timestamp of the last update
     * @param settingsToAdd
     *          a list of {@link LoginSettings} which should be added
     * @param settingsToRemove
     *          a list of {@link LoginSettings} which should be removed
     * @return a new instance of a {@link UserAccount} that represents the given user with all its updates
     */
    UserAccount updateLoginSettings( GUID userId, long lastModified, List<LoginSettings> settingsToAdd,
                                     List<LoginSettings> settingsToRemove );

    /**
     * Sets a deactivated account active or deactivates an activated one.
     *
     * @param userId
     *          the id of the account that should be updated
     * @param lastModified
     *          the timestamp of the last update
     * @param active
     *          true for activation, false for deactivation
     * @return a new instance of a {@link UserAccount} that represents the given user with all its updates
     */
    UserAccount setAccountActive( GUID userId, long lastModified, boolean active );

    /**
     * Updates the {@linkplain UserAccount#getLastModified() modification date} to the given value.
     * 
     * @param userId
     *          the user account id
     * @param lastModified
     *          the new value
     * @return a new instance of a {@link UserAccount} that represents the given user with all its updates
     */
    UserAccount setLastModified( GUID userId, long lastModified );

    /**
     * Updates the {@linkplain UserAccount#getLastAccess() access date} to the given value.
     * 
     * @param userId
     *          the user account id
     * @param lastAccess
     *          the new value
     * @return a new instance of a {@link UserAccount} that represents the given user with all its updates
     */
    UserAccount setLastAccess( GUID userId, long lastAccess );

    /**
     * Deletes the user account and all its data.
     *
     * @param id
     *          the id of the account to delete
     */
    void delete( GUID id );

    /**
     * Deletes all user accounts and all its data.
     */
    void deleteAll();

    /**
     * Loads the {@link UserAccount} stored in this persistence for the given id.
     *
     * @param id
     *          the UserId
     * @return the user data or null.
     */
    UserAccount load( GUID id );

    /**
     * Loads the {@link UserAccount} for each of the given IDs, up to the given maximum amount.
     * 
     * @param userGUIDs
     *          the userGUIDs to load
     * @param maxAmount
     *          the maximum size of the resulting list
     * @return a list containing the loaded records or an empty list if no record could be loaded
     */
    List<UserAccount> load( List<GUID> userGUIDs, int maxAmount );

    /**
     * Gets the IDs of all user accounts in the persistence that contain a certain binary field.
     *
     * @param binaryFieldKeySuffix
     *          the key of the field
     * @return the IDs of the users in the persistence that have value for the field
     */
    Iterator<GUID> getUserAccountIdIterator( @Nullable String binaryFieldKeySuffix );

    /**
     * Gets IDs of all user accounts in the persistence.
     *
     * @return the IDs of the users in the persistence
     */
    default Iterator<GUID> getUserAccountIdIterator()
    {
        // Null means no suffix filter, so every account id is returned. In
        // FileSystemUserPersistence a non-null suffix gets ".binary" appended and only matches
        // accounts with that binary entry.
        return getUserAccountIdIterator(null);
    }

    /**
     * Returns an iterator over all binary data of the provided user ID.
     *
     * @param id
     *          the user account id
     * @return an iterator of (binary field key, data source) entries
     */
    Iterator<Map.Entry<String, InputStream>> getBinaryDataIterator( @Nonnull GUID id );

    /**
     * Checks whether the persistence contains data for the given user id.
     *
     * @param userId
     *          the id to check
     * @return true if and only if the user store contains data for the given id, otherwise false
     */
    boolean hasUserDataFor( GUID userId );

    /**
     * Loads binary data into an {@link InputStream} based on the user ID and the user field key.
     *
     * @param id
     *          the user ID
     * @param fieldKey
     *          the user field key that identifies a binary field
     * @return a stream that contains the binary data
     */
    InputStream loadBinaryData( GUID id, String fieldKey );

    /**
     * Saves binary data passed through the {@link InputStream} based on the user ID and user field key.
     *
     * @param id
     *          the user ID
     * @param fieldKey
     *          the user field key that identifies a binary field
     * @param data
     *          the byte stream of binary data
     * @param size
     *          the size of the binary data
     */
    void saveBinaryData( GUID id, String fieldKey, InputStream data, int size );

    /**
     * Deletes the binary data of a given user account identified through the user ID and user field key.
     *
     * @param id
     *          the user ID
     * @param fieldKey
     *          the user field key that identifies a binary field
     */
    void deleteBinaryData( GUID id, String fieldKey );

    /**
     * Returns the total number of bytes contained in the user account.
     *
     * @param accountId
     *          the id of the account
     * @return the size of the total user account data
     */
    long getAccountFileSize( GUID accountId );

}
