/*
 * Measures text in Helvetica-Oblique. readWidths builds one table for the sans serif family and
 * style 2 (italic) when the class loads, and every instance looks code points up in it.
 */
package com.inet.font.layout;

/**
 * The character widths of the standard PDF font Helvetica-Oblique.
 */
public class AdobeHelveticaObliqueFontLayout extends MetricsFontLayout {

    private static final int[] WIDTHS = readWidths( FONT_FAMILY_SANSSERIF_ID, 2 );

    /**
     * Creates the layout with the ascent, descent and leading of the given layout.
     *
     * @param fontLayout the layout of the font
     */
    public AdobeHelveticaObliqueFontLayout( FontLayout fontLayout ) {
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
