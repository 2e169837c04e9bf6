/*
 * Wraps one face of the font path for layout. The vertical metrics and widths come from the TTFont
 * and its shared TrueTypeFontData in 1/1000 em, while the symbol flag, the style and the family
 * class come from the factory that created the face.
 */
package com.inet.font.truetype;

/**
 * A TrueType or OpenType font of the font path in a style. The metrics are in 1/1000 em.
 */
public class InstalledFontTT {

    private final TTFont ttFont;

    private final TrueTypeFontFactory factory;

    /**
     * Creates the font.
     *
     * @param ttFont the face
     * @param factory the factory of the face
     */
    InstalledFontTT( TTFont ttFont, TrueTypeFontFactory factory ) {
        this.ttFont = ttFont;
        this.factory = factory;
    }

    /**
     * The face of this font.
     *
     * @return the face
     */
    public TTFont getTTFont() {
        return ttFont;
    }

    /**
     * @return the ascent in 1/1000 em
     */
    public int getAscent() {
        // Taken from the hhea table of the face and scaled to 1000 units per em.
        return ttFont.getFontData().getAscent();
    }

    /**
     * @return the descent in 1/1000 em, a negative value
     */
    public int getDescent() {
        return ttFont.getFontData().getDescent();
    }

    /**
     * @return the line gap in 1/1000 em
     */
    public int getLineGap() {
        return ttFont.getFontData().getLineGap();
    }

    /**
     * The width of a character.
     *
     * @param codePoint the Unicode code point
     * @param sizeTwips the font size in twips
     * @param style the requested style
     * @return the width in 1/1000 twips
     */
    public int getCharWidth( int codePoint, int sizeTwips, int style ) {
        // A width in 1/1000 em times the size in twips gives 1/1000 twips; a width of 500 at 240
        // twips gives 120000, which is 120 twips.
        return ttFont.charWidth( codePoint ) * sizeTwips;
    }

    /**
     * Check if the font file may be embedded.
     *
     * @return true, if it is embedded
     */
    public boolean isEmbedded() {
        return ttFont.isEmbedded();
    }

    /**
     * Check if the font has a glyph for a character.
     *
     * @param codePoint the Unicode code point
     * @return true, if it can be displayed
     */
    public boolean canDisplay( int codePoint ) {
        return ttFont.canDisplay( codePoint );
    }

    /**
     * Check if the font is a symbol font.
     *
     * @return true, if its cmap table maps the symbol code page
     */
    public boolean isSymbolCodePage() {
        return factory.isSymbolic();
    }

    /**
     * The style of the face.
     *
     * @return the style, see {@link java.awt.Font#getStyle()}
     */
    public int getNativeStyle() {
        return factory.getStyle();
    }

    /**
     * The path of the font file.
     *
     * @return the path
     */
    public String filenameOfTTFont() {
        // The path of the file the face was read from, shared by all faces of a collection.
        return ttFont.getFontCollection().getPath();
    }

    /**
     * The class of the font family.
     *
     * @return "SERIF", "SANSSERIF" or "MONOSPACED"
     */
    public String getFontType() {
        // Delegates to the family that the factory built from the font names.
        return factory.getFamily().getFontType();
    }
}
