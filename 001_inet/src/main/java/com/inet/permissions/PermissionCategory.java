package com.inet.permissions;

import com.inet.classloader.LoaderUtils;
import com.inet.http.servlet.ClientLocale;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Categories to split large set of permission by topic. Can be used by e.g. permission panels to organize the
 * permissions.
 */
public class PermissionCategory
{

    /**
     * The definitive default category to use e.g. if a permission does not provide any category at all.
     * Allows calls like this: {@code myCategoryObject.equals( PermissionCategory.DEFAULT )} which is safe regarding
     * {@code null} values.
     */
    public static final PermissionCategory DEFAULT =
        new PermissionCategory( "default" );

    private String key;

    private int sortId;

    private String bundleName;

    private Object caller;

    /**
     * @param key of new category. Should provide a translation key together with the translation bundle. Otherwise the
     *        displayed caption will be the plain key.
     * @throws IllegalArgumentException If param. is {@code null} or empty after trim.
     */
    private PermissionCategory( String key )
    {
        // The default category sorts at 10000 and is translated from this package's bundle, loaded
        // through this class.
        this( key, 10000, "com.inet.permissions.i18n.Translations", PermissionCategory.class );
    }

    /**
     * @param key of new category. If the bundle doesn't contain a translation for the given key, the displayed caption
     *        will be the plain key.
     * @param resourceBundleName controlling translation bundle
     * @param caller object for which the classloader is used to load the resource bundle
     * @throws IllegalArgumentException If param. is {@code null} or at least one of the string parameters is empty
     *         after trim.
     */
    PermissionCategory( String key, String resourceBundleName, Object caller )
    {
        // Categories without an explicit sort id share 10000 with DEFAULT.
        this( key, 10000, resourceBundleName, caller );
    }

    /**
     * @param key of new category. If the bundle doesn't contain a translation for the given key, the displayed caption
     *        will be the plain key. (not for default category)
     * @param sortId the id used for default sorting of the given category
     * @param resourceBundleName controlling translation bundle (not for default category)
     * @param caller object for which the classloader is used to load the resource bundle (not for default category)
     * @throws IllegalArgumentException If param. is {@code null} or at least one of the string parameters is empty
     *         after trim.
     */
    PermissionCategory( String key, int sortId, String resourceBundleName, Object caller )
    {
        if( key == null )
        {
            throw new IllegalArgumentException( "category key must not be null" );
        }
        // Whitespace-only keys are rejected, but the key is stored untrimmed.
        if( key.trim().isEmpty() )
        {
            throw new IllegalArgumentException( "category key must not be empty after trim" );
        }
        // DEFAULT is still null while DEFAULT itself is built, so only that construction may use
        // "default". The comparison is exact, so a key such as "Default" passes.
        if( DEFAULT != null && key.equals( DEFAULT.getKey() ) )
        {
            throw new IllegalArgumentException( "given key is reserved by DEFAULT category" );
        }
        if( resourceBundleName == null )
        {
            throw new IllegalArgumentException( "resource bundle name must not be null" );
        }
        if( resourceBundleName.trim().isEmpty() )
        {
            throw new IllegalArgumentException( "resource bundle name must not be empty after trim" );
        }
        if( caller == null )
        {
            throw new IllegalArgumentException( "caller must not be null" );
        }

        this.key = key;
        this.sortId = sortId;
        this.bundleName = resourceBundleName;
        this.caller = caller;
    }

    /**
     * @return key
     */
    String getKey()
    {
        return key;
    }

    /**
     * @return the sort id
     */
    public int getSortId()
    {
        return sortId;
    }

    /**
     * @return translated display name or key
     */
    String getDisplayName()
    {
        try
        {
            // The bundle is loaded on every call for the locale of the current thread, using the
            // caller's classloader.
            ResourceBundle bundle = LoaderUtils.getBundle( bundleName, ClientLocale.getThreadLocale(), caller );
            // Keys are looked up with a prefix. For example, key "reports" reads the entry
            // "PermissionCategories.reports".
            return bundle.getString( "PermissionCategories." + key );
        }
        catch( MissingResourceException mrex )
        {
            // A missing translation falls back to the raw key.
            return key;
        }
    }
}
