/*
 * Turns locale codes and loaded resource-bundle class names into LocalizedKey entries (id plus
 * readable name) for pick lists. getAdditionalLanguages offers ISO languages outside a given set,
 * sorted by display name. getUserFriendlyBundleNames derives a short label for each bundle of one
 * plugin from its class and package names, falling back to the full bundle name.
 */
package com.inet.classloader.translations;

import com.inet.classloader.LoaderUtils;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.lib.util.LocaleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;

public class LanguageUtils {

    /**
     * Returns one entry per ISO language code missing from the given set; entries are not
     * de-duplicated against each other.
     */
    public static List<LocalizedKey> getAdditionalLanguages( @Nonnull final Set<String> languages ) {
        final List<LocalizedKey> result = new ArrayList<>();
        // add all ISO languages that are not yet supported
        for( String string : Locale.getISOLanguages() )
        {
            // Only the bare code is checked, so "zh" absent from the set adds both Chinese
            // variants even if one of them is already present.
            if( !languages.contains( string ) )
            {
                // for chinese expand to TW and HK variants
                if( string.equals( "zh" ) )
                {
                    // Chinese keys use the full locale string, e.g. "zh_HK", unlike the plain
                    // language code used for all others.
                    Locale locale = LocaleUtils.valueOf( "zh_HK" );
                    result.add( new LocalizedKey( locale.toString(), locale.getDisplayName() ) );
                    locale = LocaleUtils.valueOf( "zh_TW" );
                    result.add( new LocalizedKey( locale.toString(), locale.getDisplayName() ) );
                }
                else
                {
                    Locale locale = LocaleUtils.valueOf( string );
                    result.add( new LocalizedKey( locale.getLanguage(), locale.getDisplayName() ) );
                }
            }
        }
        // Display names come from the JVM default locale, so the order changes with it; compareTo
        // is case-sensitive.
        Collections.sort( result, new Comparator() {
            public int compareDisplayNames(LocalizedKey v1, LocalizedKey v2) {
                return v1.getDisplayName().compareTo( v2.getDisplayName() );
            }

            @Override
            public int compare( Object o1, Object o2 ) {
                return compareDisplayNames( (LocalizedKey)o1, (LocalizedKey)o2 );
            }
        } );
        return result;
    }

    /**
     * Returns an empty list when the plugin has no loaded bundles; list order follows the
     * iteration order of the loaded set.
     */
    public static List<LocalizedKey> getUserFriendlyBundleNames( @Nonnull String pluginID )
    {
        Set<String> uniqueNames = new HashSet<>();
        List<LocalizedKey> result = new ArrayList<>();
        Set<String> bundles = LoaderUtils.getLoadedBundles().get( pluginID );
        if( bundles != null )
        {
            for( String bundle : bundles )
            {
                String name = bundle;
                int pos = bundle.lastIndexOf( "." );
                // Names with no dot, or a dot within the first three characters, keep the full
                // bundle name as their label.
                if( pos > 2 )
                {
                    String key = bundle.substring( pos + 1 );
                    switch( key )
                    {
                        case "ConfigStructure":
                            name = "Configuration Manager";
                            break;
                        case "LanguageResources":
                        case "ConfigLanguageResources":
                            int lastPackageName = bundle.lastIndexOf( ".i18n." );
                            if( lastPackageName < 0 )
                            {
                                lastPackageName = bundle.lastIndexOf( "." );
                            }
                            if( lastPackageName > 0 )
                            {
                                // For "com.x.i18n.editor.LanguageResources" the ".i18n." dot is at
                                // 5, the search from 11 finds 17, so the label is "Editor".
                                int nextPackage = bundle.indexOf( ".", lastPackageName + 6 );
                                int nameStart;
                                // Without an inner package, as in
                                // "com.inet.report.LanguageResources", the last dot (15) and the
                                // one before it (8) enclose "report", giving "Report".
                                if( nextPackage > 0 )
                                {
                                    nameStart = lastPackageName + 5;
                                    lastPackageName = nextPackage;
                                }
                                else
                                {
                                    // search for the dot before the last package
                                    nameStart = bundle.lastIndexOf( '.', lastPackageName - 1 );
                                }
                                if( nameStart > 0 )
                                {
                                    name = Character.toUpperCase( bundle.charAt( ++nameStart ) )
                                        + bundle.substring( nameStart + 1, lastPackageName );

                                    // Only later duplicates fall back to the full bundle name; the
                                    // first bundle keeps the short label.
                                    if( !uniqueNames.add( name ) )
                                    {
                                        // a bundle with this name already exists
                                        name = bundle;
                                    }
                                }
                            }
                            break;
                        // Splits camel case, e.g. "HTMLExport" becomes "HTML Export" and
                        // "myBundle" becomes "My Bundle".
                        default:
                            // class name is basically just split by camel-case to words
                            name = key.replaceAll( "(?<=[a-z])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])", " " );
                            name = Character.toUpperCase( name.charAt( 0 ) ) + name.substring( 1 );
                            break;
                    }
                }

                result.add( new LocalizedKey( bundle, name ) );
            }
        }
        return result;
    }

}
