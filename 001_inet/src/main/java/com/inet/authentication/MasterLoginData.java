/*
 * Wraps the hashed master password from the configuration. getLoginData reads the current value on
 * every call, so a changed password is seen by the next call. The instance then answers whether a
 * password is set and whether a given password matches the hash.
 */
package com.inet.authentication;

import com.inet.config.ConfigKey;
import com.inet.config.RecoveryConfigValue;
import com.inet.lib.util.PasswordHashing;
import com.inet.lib.util.StringFunctions;

import javax.annotation.Nonnull;

/**
 * The master password of the configuration "master.password", stored as hash of {@link PasswordHashing}.
 */
public class MasterLoginData
{
    private static final RecoveryConfigValue<String> MASTER_PASSWORD = new RecoveryConfigValue<>( ConfigKey.MASTER_PASSWORD );

    private final String                             passwordHash;

    private MasterLoginData( String passwordHash )
    {
        this.passwordHash = passwordHash;
    }

    /**
     * Get the master login data of the current configuration.
     *
     * @return the data
     */
    public static @Nonnull MasterLoginData getLoginData()
    {
        return new MasterLoginData( MASTER_PASSWORD.get() );
    }

    /**
     * Whether a master password is set.
     *
     * @return true if a master login is possible
     */
    public boolean isPasswordSet()
    {
        return !StringFunctions.isEmpty( passwordHash );
    }

    /**
     * Check a password against the master password.
     *
     * @param password the password
     * @return true if it is the master password
     */
    public boolean isPasswordMatching( @Nonnull String password )
    {
        // The set check comes first, so without a stored hash every password fails and
        // PasswordHashing is never called.
        return isPasswordSet() && PasswordHashing.isMatching( passwordHash, password.toCharArray() );
    }
}
