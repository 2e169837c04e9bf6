package com.inet.font;

/**
 * Gives the widths of the characters of a font.
 */
public interface CharMetricsProvider {

    /**
     * The width of a character.
     *
     * @param ch the character
     * @return the width at a font size of one point, in 1/1000 twips
     */
    int getWidth( char ch );
}
