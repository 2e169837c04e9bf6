/*
 * Static helpers for the file-based user and group stores. One decides whether writes are allowed,
 * based only on help center mode. The others turn an object into UTF-8 encoded JSON bytes through
 * the Json library.
 */
package com.inet.usersandgroups.api;

import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.user.persistence.UserPersistenceUnit;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Helper for the file system persistences of users and groups.
 */
public class PersistenceUtils
{

    /**
     * Whether the user and group data must not be written. This is the case in the help center mode, which only shows
     * the help and must leave the data of the server unchanged.
     *
     * @return true if nothing may be written
     */
    public static boolean isReadOnly()
    {
        // Only help center mode counts; recovery mode alone does not make the data read-only here.
        return ConfigurationManager.isHelpCenterMode();
    }

    /**
     * Serializes the persisted data of a user account.
     *
     * @param unit the data of the account
     * @return the data as UTF-8 encoded JSON
     */
    public static byte[] serialize( @Nonnull UserPersistenceUnit unit )
    {
        // Delegates to toByteArray, so an account is encoded exactly like any other object.
        return toByteArray( unit );
    }

    /**
     * Serializes the given object.
     *
     * @param value the object to serialize
     * @return the object as UTF-8 encoded JSON
     */
    public static byte[] toByteArray( @Nonnull Object value )
    {
        // A new Json instance is created for every call.
        return new Json().toJson( value ).getBytes( StandardCharsets.UTF_8 );
    }
}
