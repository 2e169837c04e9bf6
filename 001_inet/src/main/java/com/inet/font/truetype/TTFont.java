/*
 * A face of a font file for layout, mapping characters to glyphs and glyphs to widths through
 * TrueTypeFontData, which holds the metrics shared by all fonts of the face. An optional charMap
 * overrides the glyphs of BMP characters. canDisplay and charWidth resolve the glyph the same way
 * before they check or measure it.
 */
package com.inet.font.truetype;

import com.inet.font.CharGlyphMap;
import com.inet.font.IRendererPostscript;

import java.util.Map;

/**
 * A face of a TrueType or OpenType font file with its character widths in 1/1000 em.
 */
public class TTFont {

    /**
     * The index of the face in the font file.
     */
    public int faceIndex;

    /**
     * Special glyphs of characters that replace the glyphs of the cmap table, for example from a PDF file; can be
     * null.
     */
    public Map<Character, char[]> charMap;

    private final FontCollection collection;

    private final TrueTypeFontData data;

    /**
     * False until markEmbedded is called.
     */
    private boolean embedded;

    /**
     * Creates the font.
     *
     * @param collection the font file
     * @param data the metrics of the face, shared by all fonts of the face
     * @param style the style of the face
     * @param postscript the PostScript renderer that the font is created for, or null
     * @param names the names of the face
     */
    TTFont( FontCollection collection, TrueTypeFontData data, int style, IRendererPostscript postscript, String[] names ) {
        this.collection = collection;
        this.data = data;
    }

    /**
     * Mark that the font file may be embedded.
     */
    void markEmbedded() {
        embedded = true;
    }

    /**
     * Check if the font file may be embedded.
     *
     * @return true, if it is embedded
     */
    boolean isEmbedded() {
        return embedded;
    }

    /**
     * The metrics of the face.
     *
     * @return the metrics
     */
    TrueTypeFontData getFontData() {
        return data;
    }

    /**
     * The font file of this font.
     *
     * @return the file
     */
    public FontCollection getFontCollection() {
        return collection;
    }

    /**
     * The italic angle of the face.
     *
     * @return the angle in degrees counter-clockwise from the vertical, negative for italic faces
     */
    public double getItalicData() {
        return data.getItalicAngle();
    }

    /**
     * Check if the face has a glyph for a character.
     *
     * @param codePoint the Unicode code point
     * @return true, if it can be displayed
     */
    public boolean canDisplay( int codePoint ) {
        // BMP characters go through getGlyph and so through charMap, while supplementary ones go
        // straight to the face data. Glyph 0 is the font's missing glyph, so it counts as not
        // displayable, like NULL_GLYPH.
        char glyph = codePoint < 0x10000 ? getGlyph( (char)codePoint ) : data.getGlyph( codePoint );
        return glyph != CharGlyphMap.NULL_GLYPH && glyph != 0;
    }

    /**
     * The width of a character.
     *
     * @param codePoint the Unicode code point
     * @return the width in 1/1000 em
     */
    public int charWidth( int codePoint ) {
        char glyph = codePoint < 0x10000 ? getGlyph( (char)codePoint ) : data.getGlyph( codePoint );
        // getWidth gives a glyph index that is not below the size of the width table the width of
        // glyph 0.
        return data.getWidth( glyph );
    }

    /**
     * The glyph of a character.
     *
     * @param c the character
     * @return the glyph index, {@link CharGlyphMap#NULL_GLYPH} if the face has no glyph for it
     */
    public char getGlyph( char c ) {
        if( charMap != null ) {
            char[] glyphs = charMap.get( c );
            // Only the first glyph of the replacement is used, and an empty array falls back to
            // the cmap.
            if( glyphs != null && glyphs.length > 0 ) {
                return glyphs[0];
            }
        }
        return data.getGlyph( c );
    }
}
