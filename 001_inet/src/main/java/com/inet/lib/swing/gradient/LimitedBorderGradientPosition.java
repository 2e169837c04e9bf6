/*
 * Computes a GradientPaint whose end point is the bottom right corner of the area. Its start lies
 * length pixels back along the direction from that corner.
 */
package com.inet.lib.swing.gradient;

import java.awt.Color;
import java.awt.GradientPaint;

/**
 * A gradient that is limited to a band at the bottom right border. The gradient runs in the direction (dx, dy) and
 * reaches the second color at the bottom right corner. Farther away than the length of the band, the first color
 * fills the area.
 */
public class LimitedBorderGradientPosition {

    private final int dx;

    private final int dy;

    private final int length;

    /**
     * Create the position.
     *
     * @param dx the horizontal part of the direction
     * @param dy the vertical part of the direction
     * @param length the width of the band in pixels
     */
    public LimitedBorderGradientPosition( int dx, int dy, int length ) {
        this.dx = dx;
        this.dy = dy;
        this.length = length;
    }

    /**
     * Create the paint for an area.
     *
     * @param color1 the color away from the border
     * @param color2 the color at the bottom right corner
     * @param width the width of the area
     * @param height the height of the area
     * @return the paint
     */
    public GradientPaint createPaint( Color color1, Color color2, int width, int height ) {
        // Dividing by the vector length makes only the direction count, and the floor of 1 avoids
        // division by zero for (0, 0). Example: dx 1, dy 1, length 100 on a 300 by 200 area gives
        // a norm of about 1.414 and a start of about (229.3, 129.3).
        double norm = Math.max( Math.hypot( dx, dy ), 1 );
        float startX = (float)( width - dx * length / norm );
        float startY = (float)( height - dy * length / norm );
        // The paint is not cyclic, so beyond the start point the first color is used unchanged.
        return new GradientPaint( startX, startY, color1, width, height, color2 );
    }
}
