/*
 * Checks setting values read from ConfigStructureSettings and appends to the caller's list a
 * translated Invalid message, tagged with the setting key, for each failure. Every check first
 * trims the value and treats a blank one as empty, and empty values pass every check except
 * checkNotEmpty. No check stops at the first error, so one validator can run many checks and the
 * caller reads the list afterwards.
 */
package com.inet.config.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Validates values of the settings and adds a message of type {@link ConfigValidationMsg.Type#Invalid} for each
 * invalid value. Empty values are valid unless {@link #checkNotEmpty(String)} is used.
 */
public class ConfigValidator
{

    @Nonnull
    private final ArrayList<ConfigValidationMsg> messages;

    @Nonnull
    private final ConfigStructureSettings        settings;

    /**
     * Create a validator
     *
     * @param messages the list that receives the messages
     * @param settings the settings with the values
     */
    public ConfigValidator( @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings settings )
    {
        this.messages = messages;
        this.settings = settings;
    }

    /**
     * Adds an invalid message for the key.
     */
    private void invalid( String key, String msgKey, Object... params )
    {
        // The message text comes from translating msgKey with params through the core system
        // provider; the key records which setting failed.
        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, CoreSystemStructureProvider.INSTANCE.translate( settings, msgKey, params ), key ) );
    }

    /**
     * Returns the trimmed value or null if it is empty.
     */
    private @Nullable String value( String key )
    {
        String value = settings.getValue( key );
        // Blank values become null so each check can skip them; other values are returned trimmed,
        // so "  8080 " becomes "8080".
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    /**
     * Checks that the value is a file that can be written or created.
     *
     * @param key the key
     */
    public void checkWritableFilePossible( @Nonnull ConfigKey key )
    {
        String value = value( key.getKey() );
        if( value == null )
        {
            return;
        }
        // A relative name is resolved against the working directory before the parent walk.
        File file = new File( value ).getAbsoluteFile();
        File dir = file;
        // Walks up to the nearest existing ancestor; for "logs/app.log" with no logs folder, it
        // stops at the folder that would contain logs.
        while( dir != null && !dir.exists() )
        {
            dir = dir.getParentFile();
        }
        // If the file itself exists, it must be a writable regular file; otherwise the nearest
        // existing folder must be writable so the file can be created. With no existing ancestor
        // at all, dir is null and the check fails.
        boolean writable = dir == file ? file.isFile() && file.canWrite() : dir != null && dir.isDirectory() && dir.canWrite();
        if( !writable )
        {
            invalid( key.getKey(), "validate.file.notwritable", value );
        }
    }

    /**
     * Checks that the value is an integer in the range.
     *
     * @param key the key
     * @param min the minimum
     * @param max the maximum
     */
    public void validateNumberRange( @Nonnull ConfigKey key, int min, int max )
    {
        String value = value( key.getKey() );
        if( value != null )
        {
            validateNumberRange( key.getKey(), value, min, max );
        }
    }

    /**
     * Checks that the value is an integer in the range.
     *
     * @param key the key for the message
     * @param value the value
     * @param min the minimum
     * @param max the maximum
     */
    public void validateNumberRange( @Nonnull String key, String value, int min, int max )
    {
        long number;
        try
        {
            // Parsing as long lets values outside int range reach the range check: "3000000000"
            // with max 65535 gives the range message, not the number message. A null value becomes
            // "" and gives the number message.
            number = Long.parseLong( value == null ? "" : value.trim() );
        }
        catch( NumberFormatException e )
        {
            invalid( key, "validate.number", value );
            return;
        }
        // Both bounds are inclusive.
        if( number < min || number > max )
        {
            invalid( key, "validate.number.range", value, min, max );
        }
    }

    /**
     * Checks that the value is a list of valid email addresses.
     *
     * @param key the key
     */
    public void validateEmails( @Nonnull ConfigKey key )
    {
        String value = value( key.getKey() );
        if( value != null )
        {
            // All invalid addresses are reported together in one message, joined by commas.
            List<String> invalid = EmailAddressHelper.get().getInvalidEmailAddressesFrom( value );
            if( !invalid.isEmpty() )
            {
                invalid( key.getKey(), "validate.email", String.join( ", ", invalid ) );
            }
        }
    }

    /**
     * Checks that the value is an http, https, file or data URL or an existing file.
     *
     * @param key the key
     * @param base the folder of relative file names or null
     */
    public void validateFileOrURL( @Nonnull ConfigKey key, @Nullable Path base )
    {
        String value = value( key.getKey() );
        // A URL with one of these protocols passes without any check that it can be reached.
        if( value == null || isURL( value, "http", "https", "file", "data" ) )
        {
            return;
        }
        File file = new File( value );
        if( !file.isAbsolute() && base != null )
        {
            // Relative names are resolved against base when it is given; otherwise File resolves
            // them against the working directory.
            file = base.resolve( value ).toFile();
        }
        // Folders and missing files fail; only an existing regular file passes.
        if( !file.isFile() )
        {
            invalid( key.getKey(), "validate.fileorurl", value );
        }
    }

    /**
     * Checks that the value is an http or https URL.
     *
     * @param key the key
     */
    public void validateHttpURL( @Nonnull ConfigKey key )
    {
        String value = value( key.getKey() );
        if( value != null && !isURL( value, "http", "https" ) )
        {
            invalid( key.getKey(), "validate.url", value );
        }
    }

    /**
     * Checks that the value is an http, https or data URL or an existing file.
     *
     * @param key the key
     */
    public void validateFileOrHttpURL( @Nonnull String key )
    {
        String value = value( key );
        // Unlike validateFileOrURL, file URLs don't pass here, and relative names are always taken
        // from the working directory.
        if( value != null && !isURL( value, "http", "https", "data" ) && !new File( value ).isFile() )
        {
            invalid( key, "validate.fileorurl", value );
        }
    }

    /**
     * Checks that the value is not empty.
     *
     * @param key the key
     */
    public void checkNotEmpty( @Nonnull String key )
    {
        if( value( key ) == null )
        {
            invalid( key, "validate.empty" );
        }
    }

    /**
     * Checks if the value is a URL with one of the protocols.
     */
    private static boolean isURL( String value, String... protocols )
    {
        try
        {
            // The URL constructor throws for text without a known protocol, and that ends in false
            // here.
            String protocol = new URL( value ).getProtocol();
            for( String p : protocols )
            {
                if( p.equals( protocol ) )
                {
                    return true;
                }
            }
        }
        catch( MalformedURLException e )
        {
            // not a URL
        }
        return false;
    }
}
