/*
 * Marks a font of the font path as embedded into a document, with the metrics and glyphs of
 * InstalledFontTT.
 */
package com.inet.font.truetype;

/**
 * A font of the font path that is embedded into a document.
 */
public class SubFontTT extends InstalledFontTT {

    /**
     * Creates the font.
     *
     * @param ttFont the face
     * @param factory the factory of the face
     */
    SubFontTT( TTFont ttFont, TrueTypeFontFactory factory ) {
        super( ttFont, factory );
    }
}
