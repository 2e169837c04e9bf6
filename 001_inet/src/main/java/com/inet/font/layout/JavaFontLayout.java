/*
 * Converts the metrics of a Java AWT font into twips for the layout. The constructor measures
 * ascent, descent and leading once from the line metrics of a sample string and caches them, while
 * character widths are measured on every call. Both use the same render context, so fractional
 * metrics apply to line and character measures alike.
 */
package com.inet.font.layout;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;

/**
 * Font metrics of a Java AWT font. The font size of the AWT font is in pixels of 15 twips, see
 * {@link com.inet.font.FontUtils#getFloatingFont(String, int, int)}.
 */
public class JavaFontLayout extends FontLayout {

    /**
     * Twips per pixel of the AWT font size.
     */
    private static final int TWIPS_PER_PIXEL = 15;

    private final Font font;

    private final FontRenderContext frc;

    private final int ascent;

    private final int descent;

    private final int leading;

    /**
     * Creates the layout.
     *
     * @param font the AWT font in the size of the layout
     * @param name the requested font name
     * @param sizeTwips the font size in twips
     * @param isFractional true, to use fractional metrics like anti-aliased rendering does
     */
    public JavaFontLayout( Font font, String name, int sizeTwips, boolean isFractional ) {
        super( name, font.getStyle(), sizeTwips );
        this.font = font;
        // A null transform is the identity, and the one flag switches both anti-aliasing and
        // fractional metrics.
        this.frc = new FontRenderContext( null, isFractional, isFractional );
        LineMetrics metrics = font.getLineMetrics( "Xg", frc );
        // Pixels times 15 give twips, so an ascent of 12.4 pixels becomes 186 twips after
        // rounding.
        ascent = Math.round( metrics.getAscent() * TWIPS_PER_PIXEL );
        descent = Math.round( metrics.getDescent() * TWIPS_PER_PIXEL );
        leading = Math.round( metrics.getLeading() * TWIPS_PER_PIXEL );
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
     * {@inheritDoc}
     */
    @Override
    public int getLeading() {
        return leading;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int charWidth( int c ) {
        // The code point becomes one or two chars so that a supplementary character is measured as
        // a whole; a width of 7.2 pixels gives 108 twips.
        return (int)Math.round( font.getStringBounds( new String( Character.toChars( c ) ), frc ).getWidth() * TWIPS_PER_PIXEL );
    }
}
