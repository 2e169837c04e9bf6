/*
 * Identifies one login of a user account as a pair of source and login ID, with an optional
 * display name. The public constructor checks both parts through the static throwIf methods. Other
 * code can call those methods to validate input without building an object. equals and hashCode
 * use only source and ID, so the display name never affects equality.
 */
package com.inet.usersandgroups.api.user;

import com.inet.annotations.JsonData;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A login of a user account: the login source (the name of the authentication provider, e.g. "system") and the ID of
 * the user in this source. Two settings are equal if source and login ID are equal.
 */
@JsonData
public class LoginSettings
{

    private String loginSource;

    private String loginID;

    private String displayName;

    /**
     * Used for JSON deserialization.
     */
    private LoginSettings()
    {
    }

    /**
     * Creates a login setting.
     *
     * @param loginSource the login source, not empty
     * @param loginID the ID in the login source, not empty
     * @param displayName the name to show for this login, if null the login ID is shown
     * @throws IllegalArgumentException if source or ID are null or empty
     */
    public LoginSettings( @Nonnull String loginSource, @Nonnull String loginID, @Nullable String displayName )
    {
        // The source is checked first, so when both are invalid the source message is thrown; for
        // example, ("", "", null) fails on the source.
        throwIfInvalidLoginSource( loginSource );
        throwIfInvalidLoginID( loginID );
        this.loginSource = loginSource;
        this.loginID = loginID;
        this.displayName = displayName;
    }

    /**
     * Throws an exception if the login source is not valid.
     *
     * @param loginSource the source to check
     * @throws IllegalArgumentException if the source is null or empty
     */
    public static void throwIfInvalidLoginSource( @Nullable String loginSource )
    {
        if( loginSource == null || loginSource.isEmpty() )
        {
            throw new IllegalArgumentException( "login source must not be null or empty" );
        }
    }

    /**
     * Throws an exception if the login ID is not valid.
     *
     * @param loginID the ID to check
     * @throws IllegalArgumentException if the ID is null or empty
     */
    public static void throwIfInvalidLoginID( @Nullable String loginID )
    {
        if( loginID == null || loginID.isEmpty() )
        {
            throw new IllegalArgumentException( "login ID must not be null or empty" );
        }
    }

    /**
     * @return the login source, the name of the authentication provider
     */
    @Nonnull
    public String getLoginSource()
    {
        return loginSource;
    }

    /**
     * @return the ID of the user in the login source
     */
    @Nonnull
    public String getLoginID()
    {
        return loginID;
    }

    /**
     * @return the name to show for this login, the login ID if no display name was given
     */
    @Nonnull
    public String getDisplayName()
    {
        // Falls back to the login ID, so a setting created with a null display name and the ID
        // "u42" shows "u42".
        return displayName != null ? displayName : loginID;
    }

    @Override
    public int hashCode()
    {
        // Hashes exactly the fields that equals compares. Two settings that differ only in display
        // name are therefore equal and count as one entry in a hash set.
        return Objects.hash( loginSource, loginID );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        // instanceof also rejects null, and it lets subclass instances compare equal.
        if( !(obj instanceof LoginSettings) )
        {
            return false;
        }
        LoginSettings other = (LoginSettings)obj;
        // Objects.equals tolerates null fields, which can occur in objects filled by
        // deserialization through the private constructor.
        return Objects.equals( loginSource, other.loginSource ) && Objects.equals( loginID, other.loginID );
    }
}
