/*
 * Measures text in the Symbol font. readWidths builds one table for the symbol family, style 0,
 * when the class loads. The constructor then passes the given range to setRange, and charWidth
 * looks codes up in the shared table.
 */
package com.inet.font.layout;

/**
 * The character widths of the standard PDF font Symbol, indexed by the encoding of the font.
 */
public class AdobeSymbolFontLayout extends MetricsFontLayout {

    private static final int[] WIDTHS = readWidths( FONT_FAMILY_SYMBOL_ID, 0 );

    /**
     * Creates the layout with the ascent, descent and leading of the given layout.
     *
     * @param fontLayout the layout of the font
     * @param range the character range, see {@link #setRange(long)}
     */
    public AdobeSymbolFontLayout( FontLayout fontLayout, long range ) {
        super( fontLayout );
        setRange( range );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int charWidth( int c ) {
        return charWidth( WIDTHS, c );
    }
}
