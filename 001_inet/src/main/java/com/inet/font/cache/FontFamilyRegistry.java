package com.inet.font.cache;

import com.inet.font.FontFamily;
import com.inet.font.truetype.FontRegistry;
import com.inet.logging.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This class stores the fonts that are used in the process of the application. This includes the embedded fonts in the
 * used documents and the installed fonts.
 * The family classes are stored in the registry so all registered fonts can be used for resolving the CSS
 * font-family declaration.
 */
public class FontFamilyRegistry {

    /**
     * Stays null until resetFamilies() runs, which must happen before addFamily or
     * normalizeFamilies.
     */
    private static List<FontFamily> families;
    private static int changeCount;

    /**
     * reset the registered families
     */
    public static void resetFamilies() {
        families = new ArrayList<>();
    }

    /**
     * Add or update a FontFamily.
     * <p>
     * For installed families it uses the following strategy:
     * <ol>
     * <li> if not existing yet add
     * <li> if plain set the new object to the existing one.
     * <li> if not plain add as new to the existing plain one
     * <li> If the style is different add as new to the existing one.
     * <li> if the new object and the existing one are plain, the new one replaces the existing one and takes over its
     * next families.
     * </ol>
     * @param newFamily the family object that come from an installed font
     */
    public static void addFamily( FontFamily newFamily ) {
        // Every call counts as a change, even when an existing entry is replaced.
        // normalizeFamilies skips all work only when the count is 0.
        changeCount++;
        for( int i = 0; i < families.size(); i++ ) {
            FontFamily old = families.get( i );
            // Families are matched by equals, and only the first match is updated.
            if( old.equals( newFamily ) ) {
                // step 2
                if( newFamily.isPlain() ) {
                    if( old.isPlain() ) { // step 5
                        newFamily.setNext( old.getNext() );
                    } else {
                        // A new plain family takes the top position and keeps the old styled one
                        // behind it in the chain.
                        newFamily.setNext( old );
                    }
                    families.set( i, newFamily );
                } else if( old.isPlain() ) { // step 3
                    old.addOrReplace( newFamily );
                } else if( newFamily.getStyle() != old.getStyle() ) { // step 4
                    old.addOrReplace( newFamily );
                } else {
                    // same style, replace
                    newFamily.setNext( old.getNext() );
                    families.set( i, newFamily );
                }
                return;
            }
        }
        // step1
        families.add( newFamily );
    }

    /**
     * When there are no more changes in the FamilyRegistry then this method makes all to unique names. This includes the
     * following steps:
     * <ul>
     * <li>copy the aliases of the families without sub families to their plain name and register them to
     * {@link FontRegistry}.
     * <li>make all inner families a new top family and remove inner family to make a flat list of families.
     * <li>filter out problematic families and sort the families by name.
     * </ul>
     */
    public static void normalizeFamilies() {
        // Without adds since the last run, the list is already flat, filtered and sorted.
        if( changeCount == 0 ) {
            // no changes so skip the rest
            return;
        }
        // make all none plain to top plain
        List<FontFamily> innerFamilies = null;
        for( FontFamily family : families ) {
            if( family.isPlain() ) {
                // A plain embedded family drops its chain here. The styled families behind it are
                // not moved to the top list.
                if( family.isEmbedded() ) {
                    family.setNext( null );
                } else if( LogManager.getApplicationLogger().isDebug() ) {
                    LogManager.getApplicationLogger()
                            .debug( "Not embedded font family object found: " + family.getName() );
                }
                continue;
            }
            FontFamily next = family.getNext();
            if( next != null ) {
                family.switchToFaceName();
                // Inner families are collected apart because adding to families during this
                // for-each would throw ConcurrentModificationException.
                if( innerFamilies == null ) {
                    // needs a copy for loop and store after loop
                    innerFamilies = new ArrayList<FontFamily>();
                }
                do {
                    next.switchToFaceName();
                    innerFamilies.add( next );

                } while( (next = next.getNext()) != null );
            } else {
                // do it here because this font is not a sub of another name
                String normalized = FontNameProcessor.getCompositeName( family.getName(), family.getStyle() );
                // A family without sub families also registers its alias under the plain composite
                // name (style 0).
                String plain = FontNameProcessor.getCompositeName( family.getName(), 0 );
                FontAliasMap.copyAlias( normalized, plain );
                // register the easy ones
                FontRegistry.addAlias( normalized, plain );
            }
        }
        // first add the sub families to the main families, then remove all non top families
        if( innerFamilies != null ) {
            // Inner families become top families only after the loop.
            families.addAll( innerFamilies );
        }
        // All chain links are cleared, so every entry is now a single top family.
        for( FontFamily family : families ) {
            family.setNext( null );
        }
        // sort it and make one name
        families = families.stream().filter( (f -> !f.getIsProblematic()) )
                .sorted( (a, b) -> a.getName().compareTo( b.getName() ) ).collect( Collectors.toList() );
        // The reset lets the next call return early until addFamily is called again.
        changeCount = 0;
    }

    /**
     * Get a list of all registered top family objects.
     * @return a copy of the list
     */
    public static List<FontFamily> getFamilies() {
        // A new list each call, so callers cannot change the registry's order or contents, only
        // the family objects themselves.
        return new ArrayList<>( families );
    }
}
