package com.inet.font.cepack;

import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;

/**
 * The glyph names of the Adobe Glyph List.
 */
public class GlyphNames {

    /**
     * Gets the glyph name of a character.
     *
     * @param c the Unicode value of the character
     * @return the name, null if the Adobe Glyph List has no name for it
     */
    public static String getGlyphName( char c ) {
        String name = GlyphList.getAdobeGlyphList().codePointToName( c );
        return ".notdef".equals( name ) ? null : name;
    }
}
