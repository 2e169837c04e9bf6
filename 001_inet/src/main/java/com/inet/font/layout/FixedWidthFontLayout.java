package com.inet.font.layout;

/**
 * A layout which has only fixed character widths.
 */
public class FixedWidthFontLayout extends MetricsFontLayout {

    // all printable chars have 0.6 of the font size as width
    private final int fixedWidth = (6 * getSizeTwips() + 5) / 10;

    /**
     * constructor
     *
     * @param fontLayout base layout
     */
    public FixedWidthFontLayout( FontLayout fontLayout ) {
        super( fontLayout );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int charWidth( int charno ) {
        // Codes below 0x20 have no width. Every other code is 60% of the size, rounded, so 240
        // twips gives 144.
        if( charno < 0x20 )
            return 0;
        return fixedWidth;
    }
}
