/*
 * Scales the per-mille metrics of a Type1CEFont to twips at one font size; ascent and descent are
 * computed once, and widths on each call.
 */
package com.inet.font.layout;

/**
 * The metrics of a {@link Type1CEFont} in a specific size.
 */
public class AdobeCEFontLayout extends FontLayout {

    private final Type1CEFont font;

    private final int ascent;

    private final int descent;

    /**
     * Creates the layout.
     *
     * @param font the font
     * @param sizeTwips the font size in twips
     */
    public AdobeCEFontLayout( Type1CEFont font, int sizeTwips ) {
        super( font.getName(), font.getStyle(), sizeTwips );
        this.font = font;
        // Rounds to the nearest value: an ascent of 718 at 240 twips gives (172320 + 500) / 1000 =
        // 172.
        ascent = ( font.getCEFontData().getAscent() * sizeTwips + 500 ) / 1000;
        // Math.abs turns the negative AFM descent into the positive value that FontLayout expects.
        descent = ( Math.abs( font.getCEFontData().getDescent() ) * sizeTwips + 500 ) / 1000;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getAscent() {
        return ascent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDescent() {
        return descent;
    }

    /**
     * The standard fonts have no line gap.
     *
     * @return 0
     */
    @Override
    public int getLeading() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int charWidth( int c ) {
        // The same rounding applies per character, e.g. a width of 556 at 240 twips gives (133440
        // + 500) / 1000 = 133.
        return ( font.getCharWidth( c ) * getSizeTwips() + 500 ) / 1000;
    }
}
