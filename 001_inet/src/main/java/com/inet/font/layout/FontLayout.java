/*
 * Base for font metrics at one name, style and size, all in twips. Subclasses supply ascent,
 * descent, leading and single character widths, and the base sums widths over strings. Identity is
 * the triple of name, style and size plus the concrete class. A static hashCode gives a layout's
 * hash from these values without needing an instance.
 */
package com.inet.font.layout;

/**
 * The metrics of a font in a specific style and size. All values are in twips (1/20 point).
 */
public abstract class FontLayout {

    private final String name;

    private final int style;

    /**
     * Twentieths of a point, e.g. 240 for 12 pt; it is the scale for all metrics.
     */
    private final int sizeTwips;

    /**
     * The indent of the top of an italic glyph against its baseline in twips.
     */
    private int italicIndent;

    /**
     * Creates a layout.
     *
     * @param name the font name
     * @param style the font style, see {@link java.awt.Font#getStyle()}
     * @param sizeTwips the font size in twips
     */
    public FontLayout( String name, int style, int sizeTwips ) {
        this.name = name;
        this.style = style;
        this.sizeTwips = sizeTwips;
    }

    /**
     * The font name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * The font style.
     *
     * @return the style, see {@link java.awt.Font#getStyle()}
     */
    public int getStyle() {
        return style;
    }

    /**
     * The font size.
     *
     * @return the size in twips
     */
    public int getSizeTwips() {
        return sizeTwips;
    }

    /**
     * The ascent of the font.
     *
     * @return the ascent in twips
     */
    public abstract int getAscent();

    /**
     * The descent of the font as positive value.
     *
     * @return the descent in twips
     */
    public abstract int getDescent();

    /**
     * The leading of the font.
     *
     * @return the leading in twips
     */
    public abstract int getLeading();

    /**
     * The width of a character.
     *
     * @param c the Unicode code point
     * @return the width in twips
     */
    public abstract int charWidth( int c );

    /**
     * The width of a string as the sum of the widths of its characters.
     *
     * @param text the text
     * @return the width in twips
     */
    public int stringWidthSpecial( String text ) {
        int width = 0;
        // Steps by code point, so a surrogate pair adds one width for its supplementary character
        // instead of two widths for its halves.
        for( int i = 0; i < text.length(); i += Character.charCount( text.codePointAt( i ) ) ) {
            width += charWidth( text.codePointAt( i ) );
        }
        return width;
    }

    /**
     * Check if the font has a glyph for the character.
     *
     * @param c the character
     * @return true, if it can be displayed
     */
    public boolean canDisplay( char c ) {
        // Default for layouts that don't know their glyphs; subclasses can override it.
        return true;
    }

    /**
     * Check if the font uses the symbol code page.
     *
     * @return true, if it is a symbol font
     */
    public boolean isSymbolCodePage() {
        return false;
    }

    /**
     * Set the indent of the top of an italic glyph against its baseline.
     *
     * @param italicIndent the indent in twips
     */
    protected void setItalicIndent( int italicIndent ) {
        this.italicIndent = italicIndent;
    }

    /**
     * The hash code of a layout with the given values, the same as {@link #hashCode()} of such a layout.
     *
     * @param name the font name
     * @param style the font style
     * @param sizeTwips the font size in twips
     * @return the hash code
     */
    public static int hashCode( String name, int style, int sizeTwips ) {
        // The style is shifted into the top byte, so bold (1) flips bit 24 and plain and bold at
        // the same name and size hash differently. Using the same formula as hashCode() keeps
        // hashes built from values and from instances consistent.
        return name.hashCode() ^ ( style << 24 ) ^ sizeTwips;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return hashCode( name, style, sizeTwips );
    }

    /**
     * Check if this layout has the given name, style and size.
     *
     * @param name the font name
     * @param style the font style
     * @param sizeTwips the font size in twips
     * @return true, if all are equal
     */
    public boolean equals( String name, int style, int sizeTwips ) {
        // Compares the cheap ints first and the name last.
        return this.style == style && this.sizeTwips == sizeTwips && this.name.equals( name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        // Requires the same concrete class, so layouts of different subclasses with equal values
        // are unequal even though their hash codes match.
        return obj != null && obj.getClass() == getClass() && ( (FontLayout)obj ).equals( name, style, sizeTwips );
    }
}
