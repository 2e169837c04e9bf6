package com.inet.classloader.translations;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Stores information about single i18n bundle.
 */
public class BundleKey
{
    /**
     * The id of the plugin whose class loader holds the bundle. Together with bundleName and
     * language it forms the identity used by equals and hashCode.
     */
    @Nonnull
    public final String pluginId;

    /**
     * The qualified class name of the ResourceBundle.
     */
    @Nonnull
    public final String bundleName;

    /**
     * The language id of the bundle.
     */
    @Nonnull
    public final String language;

    /**
     * Creates a new instance.
     * 
     * @param pluginId the unique id of the plugin that contains the i18n resources
     * @param bundleName the qualified class name of the ResourceBundle
     * @param language the locale id
     */
    public BundleKey( @Nonnull final String pluginId, @Nonnull final String bundleName, @Nonnull final String language )
    {
        // Null is rejected here, so equals, hashCode and getResourceFilename can use all three
        // fields without checks.
        this.pluginId = Objects.requireNonNull( pluginId );
        this.bundleName = Objects.requireNonNull( bundleName );
        this.language = Objects.requireNonNull( language );
    }

    /**
     * Creates a new instance.
     * 
     * @param key an existing TranslationKey
     */
    public BundleKey( final @Nonnull TranslationKey key )
    {
        this( key.pluginId, key.bundleName, key.language );
    }

    /**
     * Returns the properties file that corresponds to this bundle key.
     * 
     * @return the file; e.g. "com/example/MyRes_de.properties"
     */
    public @Nonnull String getResourceFilename()
    {
        // "en" maps to the base file without a suffix. For example, "com.example.MyRes" with "de"
        // gives "com/example/MyRes_de.properties", and with "en" gives
        // "com/example/MyRes.properties".
        String additionalText = "en".equals( language ) ? "" : "_" + language;
        return bundleName.replace( '.', '/' ) + additionalText + ".properties";
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        return prime * (prime * bundleName.hashCode() + language.hashCode()) + pluginId.hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        // Because of the exact class check, a TranslationKey never equals a BundleKey with the
        // same fields. equalsOrSub is the call that matches across both types. It compares the
        // same three fields that hashCode uses.
        return equalsOrSub( (BundleKey)obj );
    }

    /**
     * Check if the given key is the same or a sub key.
     * 
     * @param key the key to check
     * @return true, if it is a sub key or the same key
     */
    public boolean equalsOrSub( BundleKey key )
    {
        return Objects.equals( bundleName, key.bundleName ) && Objects.equals( language, key.language )
            && Objects.equals( pluginId, key.pluginId );
    }
}
