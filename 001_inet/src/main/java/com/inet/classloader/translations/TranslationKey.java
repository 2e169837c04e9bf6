/*
 * Extends the bundle identity with the key of one string, so that one translated string can be
 * addressed; hashCode and equalsOrSub add the key to the inherited bundle checks.
 */
package com.inet.classloader.translations;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Identifies a single i18n string: the key of a bundle of a plugin in a language.
 */
public class TranslationKey extends BundleKey
{
    /**
     * The key of the string in the bundle.
     */
    @Nonnull
    public final String key;

    /**
     * Creates a new instance.
     * 
     * @param pluginId the unique id of the plugin that contains the i18n resources
     * @param bundleName the qualified class name of the ResourceBundle
     * @param language the locale id
     * @param key the key of the string in the bundle
     */
    public TranslationKey( @Nonnull String pluginId, @Nonnull String bundleName, @Nonnull String language, @Nonnull String key )
    {
        super( pluginId, bundleName, language );
        // A null key throws NullPointerException here, so hashCode and equalsOrSub can use key
        // without checking it.
        this.key = Objects.requireNonNull( key );
    }

    @Override
    public int hashCode()
    {
        // Mixes the bundle hash with the key hash using the usual factor 31, so strings of the
        // same bundle differ by their key hash.
        return 31 * super.hashCode() + key.hashCode();
    }

    /**
     * Only a translation key of the same bundle with the same key matches.
     */
    @Override
    public boolean equalsOrSub( BundleKey other )
    {
        // The inherited bundle match must hold first; then other must also be a TranslationKey
        // with an equal key, so a plain BundleKey never matches here.
        return super.equalsOrSub( other ) && other instanceof TranslationKey && key.equals( ((TranslationKey)other).key );
    }
}
