package com.inet.config.structure.model;

import com.inet.annotations.JsonData;
import com.inet.classloader.I18nMessages;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Model for so called I18N Chooser Property.
 */
@JsonData
public class I18NChooserProperty extends SelectConfigProperty
{

    /**
     * This key represents my default language itself or the fallback, if not translated.
     */
    public static final String DEFAULT_LANGUAGE_KEY = "default";

    /**
     * The default language is english.
     */
    public static final String DEFAULT_LANGUAGE = "en";

    /**
     * Loaded once per class and shared by all instances.
     */
    private static I18nMessages CONFIG_MSG = new I18nMessages( "com.inet.config.structure.core.i18n.ConfigStructure",
                                                               I18NChooserProperty.class );

    /**
     * Create a new instance
     *
     * @param sortid an ID used to sort this I18NChooserProperty between other ConfigProperties
     * @param key unique key
     * @param name the name shown to the user
     */
    public I18NChooserProperty( int sortid, String key, String name )
    {
        // The value starts as "". The options are computed when each property is constructed.
        super( sortid, key, LANGUAGE_CHOOSER, name, "", "", getSelectOption() );
    }

    /**
     * Get the options, but do not cash them, as a server restart will be needed
     * 
     * @return the select options
     */
    public static List<LocalizedKey> getSelectOption()
    {
        // A set is used because many locales share one language code, such as several English
        // locales. The resulting list order is not defined.
        Set<LocalizedKey> set = new HashSet<>();
        for( Locale locale : Locale.getAvailableLocales() )
        {
            String lang = locale.getLanguage();
            // Locales with an empty language code, such as the root locale, are skipped.
            if( !StringFunctions.isEmpty( lang ) )
            {
                String dispLang = locale.getDisplayLanguage( ClientLocale.getThreadLocale() );
                // English is listed under the "default" key, with its name wrapped in the
                // default-language message.
                if( DEFAULT_LANGUAGE.equalsIgnoreCase( lang ) )
                {
                    dispLang = CONFIG_MSG.getMsg( "i18nchooser.language.default", dispLang );
                    lang = DEFAULT_LANGUAGE_KEY;
                }
                set.add( new LocalizedKey( lang, dispLang ) );
            }
        }
        return new ArrayList<>( set );
    }

    /**
     * The display name for a given language
     * 
     * @param langKey the translation that should be looked up
     * @return an existing translation or null
     */
    public static String getDisplayLanguage( String langKey )
    {
        // Both "default" and "en" match English. "default" gets the wrapped message text, and "en"
        // gets the plain language name. Names are shown in the thread's client locale, and null is
        // returned if nothing matches. A null langKey throws NullPointerException once a locale
        // with a language is reached.
        for( Locale locale : Locale.getAvailableLocales() )
        {
            String lang = locale.getLanguage();
            if( !StringFunctions.isEmpty( lang ) )
            {
                String dispLang = locale.getDisplayLanguage( ClientLocale.getThreadLocale() );
                if( DEFAULT_LANGUAGE.equalsIgnoreCase( lang ) && langKey.equalsIgnoreCase( DEFAULT_LANGUAGE_KEY ) )
                {
                    dispLang = CONFIG_MSG.getMsg( "i18nchooser.language.default", dispLang );
                    lang = DEFAULT_LANGUAGE_KEY;
                }
                if( lang.equalsIgnoreCase( langKey ) )
                {
                    return dispLang;
                }
            }
        }
        return null;
    }

}
