/*
 * Holds the facts about one license key: a display name and an error message that suppliers
 * produce on each call, and an attribute map shared with the caller. Validity, trial state and
 * expiry are all worked out on demand, so they follow the current supplier result and map content
 * rather than values fixed at construction.
 */
package com.inet.config;

import java.time.LocalDate;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The information of a license key: its attributes, its display name and, if it is not valid, the reason.
 */
public class LicenseInfo
{

    @Nonnull
    private final Supplier<String>    displayName;

    @Nonnull
    private final Supplier<String>    errorMessage;

    @Nonnull
    private final Map<String, String> attributes;

    /**
     * Creates the information of a key.
     * @param displayName supplies the display name
     * @param key the license key, stored as attribute "key", or null if there is none
     * @param errorMessage supplies the reason why the key is not valid, or null if it is valid
     * @param attributes the attributes of the key
     */
    public LicenseInfo( @Nonnull Supplier<String> displayName, @Nullable String key, @Nonnull Supplier<String> errorMessage,
                        @Nonnull Map<String, String> attributes )
    {
        this.displayName = displayName;
        this.errorMessage = errorMessage;
        this.attributes = attributes;
        if( key != null )
        {
            // The key is written into the passed map itself, so the caller's map gains the entry
            // too; a null key leaves any existing "key" attribute unchanged.
            attributes.put( "key", key );
        }
    }

    /**
     * @return the attributes of the key
     */
    public @Nonnull Map<String, String> getAttributes()
    {
        return attributes;
    }

    /**
     * @return the display name
     */
    public String getDisplayName()
    {
        return displayName.get();
    }

    /**
     * @return the reason why the key is not valid, or null
     */
    public @Nullable String getErrorMessage()
    {
        return errorMessage.get();
    }

    /**
     * @return true, if the key is valid
     */
    public boolean isValid()
    {
        return getErrorMessage() == null;
    }

    /**
     * @return true, if it is a trial key
     */
    public boolean isTrial()
    {
        // A missing attribute or any other value gives false; only "true", ignoring case, gives
        // true.
        return Boolean.parseBoolean( attributes.get( "trial" ) );
    }

    /**
     * @return true, if the key has an expiry date that has passed
     */
    public boolean hasExpiredDate()
    {
        String expires = attributes.get( "expires" );
        // The value must be an ISO year-month-day date or LocalDate.parse throws; the expiry day
        // itself does not count as past, only days before today do.
        return expires != null && LocalDate.parse( expires ).isBefore( LocalDate.now() );
    }
}
