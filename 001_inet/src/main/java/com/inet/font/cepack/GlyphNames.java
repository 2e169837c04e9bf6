/*
 * Maps a character to the PostScript glyph name used in the standard fonts. It prefers the names
 * in Helvetica's metrics and falls back to the Adobe Glyph List.
 */
package com.inet.font.cepack;

import java.util.HashMap;
import java.util.Map;

import org.apache.fontbox.afm.CharMetric;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;

/**
 * The glyph names of the standard fonts' metrics, else of the Adobe Glyph List.
 */
public class GlyphNames {

    /**
     * The names of the standard fonts' metrics by Unicode value; the Adobe Glyph List names some of these glyphs
     * otherwise, e.g. zdot for zdotaccent.
     */
    private static final Map<String, String> AFM_NAMES = new HashMap<>();

    static {
        for( CharMetric metric : Standard14Fonts.getAFM( "Helvetica" ).getCharMetrics() ) {
            // Keyed by the Unicode string of each glyph; putIfAbsent keeps the first name found
            // for a character.
            AFM_NAMES.putIfAbsent( GlyphList.getAdobeGlyphList().toUnicode( metric.getName() ), metric.getName() );
        }
    }

    /**
     * Gets the glyph name of a character.
     *
     * @param c the Unicode value of the character
     * @return the name, null if neither the standard fonts nor the Adobe Glyph List have a name for it
     */
    public static String getGlyphName( char c ) {
        // The key is a one-char string, so only BMP characters can be looked up; ".notdef", the
        // name for no glyph, becomes null.
        String name = AFM_NAMES.getOrDefault( String.valueOf( c ), GlyphList.getAdobeGlyphList().codePointToName( c ) );
        return ".notdef".equals( name ) ? null : name;
    }
}
