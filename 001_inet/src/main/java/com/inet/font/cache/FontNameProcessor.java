package com.inet.font.cache;

import java.awt.Font;
import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * helper class to get a transformed font name.
 *
 */
public class FontNameProcessor {

    /**
     * Row 0 holds bold words and row 1 italic words. The row index + 1 equals Font.BOLD or
     * Font.ITALIC, which getComposedName relies on.
     */
    private static final String[][] styleWords = new String[][]{
        new String[]{"Bold", "Fett", "Negreta", "fed", " Negrita", "Lihavoitu", "Gras"},
        new String[]{"Italic", "Cursiva", "kurz\u00edva", "kursiv", "Kursiv", "Kursivoitu", "Italique", "Corsivo"}
    };
    private static HashMap<String,String> compositeNameCache = new HashMap<>();

    /**
     * This method cuts off style names in the font name. Its insures the uniqueness of an font name for a certain
     * fontStyle within the FontPool.
     *
     * @param fontName the font name to check
     * @param fontStyle the font style to check
     * @return the composite name.
     */
    public static String getCompositeName( String fontName, int fontStyle ) {
        fontStyle = fontStyle & (Font.BOLD | Font.ITALIC);
        String finalName = fontName + fontStyle;

        // Plain names skip the cache and keep any style words. For example, "Arial Bold" with
        // style 0 gives "arial bold0".
        if( fontStyle == Font.PLAIN ) {
            // plain names are only unified to lower case
            return finalName.toLowerCase();
        }

        // The cache key is the raw name plus the style number, for example "Arial Bold2".
        String result = compositeNameCache.get(finalName);
        if (result != null) {
            return result;
        }

        result = getComposedName( fontName, fontStyle );
        compositeNameCache.put(finalName, result);
        return result;
    }

    /**
     * Removes the style words from the font name and appends the combined style.
     *
     * @param fontName the font name
     * @param fontStyle the font style
     * @return the composed name in lower case
     */
    public static String getComposedName( @Nonnull String fontName, int fontStyle ) {
        int styleInSuffix = 0;
        for( int i = 0; i < styleWords.length; i++ ) {
            int s = -1;
            int e = -1;
            for( int j = 0; j < styleWords[i].length; j++ ) {
                // Only the first matching word of each row is removed.
                s = fontName.indexOf( styleWords[i][j] );
                if( s != -1 ) {
                    e = s + styleWords[i][j].length();
                    break;
                }
            }
            if( s != -1 ) {
                fontName = fontName.substring( 0, s ).trim() + fontName.substring( e ).trim();
                styleInSuffix += i + 1;
            }
        }
        // Style words found in the name are merged with the requested style. For example, "Arial
        // Bold" with ITALIC (2) gives "Arial" + (2|1) = "arial3".
        return (fontName + (fontStyle | styleInSuffix)).toLowerCase();
    }
}
