/*
 * Measures Arial Italic text by the widths of Helvetica-Oblique. One table, built when the class
 * loads by readWidths for the sans serif family, style 2 (italic) and ARIAL_DIFFERENCES, serves
 * every instance through charWidth.
 */
package com.inet.font.layout;

/**
 * The character widths of Arial Italic for the standard PDF font Helvetica-Oblique.
 */
public class AdobeArialItalicFontLayout extends MetricsFontLayout {

    private static final int[] WIDTHS = readWidths( FONT_FAMILY_SANSSERIF_ID, 2, ARIAL_DIFFERENCES );

    /**
     * Creates the layout with the ascent, descent and leading of the given layout.
     *
     * @param fontLayout the layout of the font
     */
    public AdobeArialItalicFontLayout( FontLayout fontLayout ) {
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
