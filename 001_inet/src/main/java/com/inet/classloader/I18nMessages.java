/*
 * Looks up translated patterns in a resource bundle found through the class loader of source, and
 * fills in their arguments with MessageFormat. All getMsg variants funnel into getMsg_, taking the
 * thread's client locale when none is given. They differ only in what a missing message returns:
 * the key itself, or null.
 */
package com.inet.classloader;

import com.inet.http.servlet.ClientLocale;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Access to the translated messages of a resource bundle. The messages are {@link MessageFormat} patterns. Without a
 * locale the locale of the current client is used.
 */
public class I18nMessages
{
    private final String   bundleName;

    /**
     * Passed with bundleName to LoaderUtils.getBundle on every lookup.
     */
    private final Class<?> source;

    /**
     * Create a new instance.
     * 
     * @param bundleName the name of the resource bundle, e.g. "com.inet.http.i18n.Http"
     * @param source the class whose class loader finds the bundle
     */
    public I18nMessages( @Nonnull String bundleName, @Nonnull Class<?> source )
    {
        this.bundleName = bundleName;
        this.source = source;
    }

    /**
     * Get a message in the locale of the current client.
     * 
     * @param key the key of the message
     * @param args the arguments of the pattern
     * @return the message, or the key if there is no message
     */
    public @Nonnull String getMsg( @Nonnull String key, Object... args )
    {
        return getMsg_( ClientLocale.getThreadLocale(), key, false, args );
    }

    /**
     * Get a message.
     * 
     * @param locale the locale
     * @param key the key of the message
     * @param args the arguments of the pattern
     * @return the message, or the key if there is no message
     */
    public @Nonnull String getMsg( @Nonnull Locale locale, @Nonnull String key, Object... args )
    {
        return getMsg_( locale, key, false, args );
    }

    /**
     * Get a message in the locale of the current client.
     * 
     * @param key the key of the message
     * @param args the arguments of the pattern
     * @return the message, or null if there is no message
     */
    public @Nullable String getMsgAllowMissing( @Nonnull String key, Object... args )
    {
        return getMsg_( ClientLocale.getThreadLocale(), key, true, args );
    }

    /**
     * Get a message.
     * 
     * @param locale the locale
     * @param key the key of the message
     * @param allowMissing true to return null instead of the key if there is no message
     * @param args the arguments of the pattern
     * @return the message
     */
    public String getMsg_( @Nonnull Locale locale, @Nonnull String key, boolean allowMissing, Object... args )
    {
        String pattern;
        try
        {
            // A missing bundle throws MissingResourceException here as well, so it ends like a
            // missing key.
            pattern = getBundle( locale ).getString( key );
        }
        catch( MissingResourceException e )
        {
            // For example, a missing key "x.y" gives "x.y" from getMsg and null from
            // getMsgAllowMissing.
            return allowMissing ? null : key;
        }
        // The pattern is always formatted, even without args, so a single quote in a message must
        // be doubled to show. For example, "{0} files" with 3 gives "3 files" in an English
        // locale.
        return new MessageFormat( pattern, locale ).format( args );
    }

    /**
     * @return the bundle without a locale suffix
     * @throws MissingResourceException if the bundle does not exist
     */
    public @Nonnull ResourceBundle getBundle()
    {
        // Same lookup as getBundle(Locale) with Locale.ROOT, so no client locale is involved.
        return getBundle( Locale.ROOT );
    }

    /**
     * @param locale the locale
     * @return the bundle of the locale
     * @throws MissingResourceException if the bundle does not exist
     */
    public @Nonnull ResourceBundle getBundle( @Nonnull Locale locale )
    {
        // No caching here; each message lookup asks LoaderUtils for the bundle again.
        return LoaderUtils.getBundle( bundleName, locale, source );
    }
}
