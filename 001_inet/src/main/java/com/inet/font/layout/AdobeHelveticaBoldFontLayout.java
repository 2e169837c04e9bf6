/*
 * Measures text in Helvetica-Bold. readWidths builds one table for the sans serif family and style
 * 1 (bold) when the class loads, and every instance looks code points up in it.
 */
package com.inet.font.layout;

/**
 * The character widths of the standard PDF font Helvetica-Bold.
 */
public class AdobeHelveticaBoldFontLayout extends MetricsFontLayout {

    private static final int[] WIDTHS = readWidths( FONT_FAMILY_SANSSERIF_ID, 1 );

    /**
     * Creates the layout with the ascent, descent and leading of the given layout.
     *
     * @param fontLayout the layout of the font
     */
    public AdobeHelveticaBoldFontLayout( FontLayout fontLayout ) {
        super( fontLayout );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int charWidth( int c ) {
        return charWidth( WIDTHS, c );
    }
}
