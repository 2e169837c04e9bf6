/*
 * Caches the parsed license keys of the current configuration and answers license questions from
 * that cache. The static getters all go through getHolder, which parses again after a reset, after
 * a change of the key string, or when the current configuration differs in scope or name, and then
 * notifies PrivateCloudLicenseTimerTask and LicenseManager. Parsing splits at commas and turns
 * each trimmed, non-empty key into a LicenseInfo whose reason is NOT_VERIFIED. The three static
 * fields form one cache and are only read or written under the class lock.
 */
package com.inet.config;

import com.inet.config.internal.PrivateCloudLicenseTimerTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Parses the license keys of the configuration. No key can be verified by this server: each key is reported as
 * invalid with the reason, so no feature has a valid license.
 */
public class ConfigKeyParser
{

    /** The message of a key that can not be verified. */
    static final String              NOT_VERIFIED = "License key could not be verified";

    /**
     * The cached result; null means the next getHolder call parses again.
     */
    private static LicenseInfoHolder current;

    /**
     * The key string the cache was built from, compared with equals in getHolder.
     */
    private static String            currentKeys;

    /**
     * The configuration the cache belongs to; it is compared by scope and name, not by identity.
     */
    private static Configuration     currentConfig;

    /**
     * @return the active license of the current configuration
     */
    public static @Nonnull LicenseInfo getCurrent()
    {
        return getHolder().getCurrent();
    }

    /**
     * @return all license keys of the current configuration
     */
    public static @Nonnull List<LicenseInfo> getAll()
    {
        return getHolder().getAll();
    }

    /**
     * @param feature the id of the feature or application
     * @return true, if a valid key of the current configuration licenses the feature
     */
    public static boolean hasValidLicenseFor( String feature )
    {
        return getHolder().hasValidLicenseFor( feature );
    }

    /**
     * Forgets the parsed keys, so they are parsed again on the next call.
     */
    public static synchronized void reset()
    {
        current = null;
    }

    /**
     * Returns the parsed keys of the current configuration. They are parsed again after a reset, after the key has
     * changed and after another configuration became the current.
     */
    private static synchronized @Nonnull LicenseInfoHolder getHolder()
    {
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        String keys = config.get( ConfigKey.LICENSEKEY );
        // The null test comes first, so currentConfig is never read before it is set. Example:
        // switching from User/Default to System/Default with the same keys changes the scope, so
        // the keys are parsed again and the listeners are fired.
        if( current == null || !keys.equals( currentKeys ) || currentConfig.getScope() != config.getScope() || !currentConfig.getName().equals( config.getName() ) )
        {
            current = new ConfigKeyParser().getLicenseInfo( keys, config );
            currentKeys = keys;
            currentConfig = config;
            // Both notifications run inside the lock on every new parse, including the first one
            // after reset.
            PrivateCloudLicenseTimerTask.firstLicenseWasParsed();
            LicenseManager.getInstance().fireLicenseChanged();
        }
        return current;
    }

    /**
     * Parses comma separated license keys.
     * @param keys the keys
     * @return the parsed keys
     */
    public @Nonnull LicenseInfoHolder getLicenseInfo( String keys )
    {
        return getLicenseInfo( keys, ConfigurationManager.getInstance().getCurrent() );
    }

    private @Nonnull LicenseInfoHolder getLicenseInfo( String keys, Configuration config )
    {
        List<LicenseInfo> list = new ArrayList<>();
        if( keys != null )
        {
            // Example: " A , ,B" splits into " A ", " " and "B"; trimming and skipping empty parts
            // gives two entries, A and B. Null keys give an empty list.
            for( String key : keys.split( "," ) )
            {
                key = key.trim();
                if( !key.isEmpty() )
                {
                    // The key text is kept, but the reason is always NOT_VERIFIED and the
                    // attribute map is empty.
                    list.add( new LicenseInfo( () -> "Unverified license key", key, () -> NOT_VERIFIED, new HashMap<>() ) );
                }
            }
        }
        // The holder also gets the configuration the keys were read from.
        return new LicenseInfoHolder( list, config );
    }

    /**
     * Decodes a license token that the license server has sent for a host.
     * @param token the token
     * @return the attributes of the token; as no token can be verified, only "error"
     */
    public @Nonnull Map<String, String> decodeLicenseToken( String token )
    {
        // A new map is built on each call, so a caller may change it without affecting others.
        Map<String, String> result = new HashMap<>();
        result.put( "error", "License token could not be verified" );
        return result;
    }
}
