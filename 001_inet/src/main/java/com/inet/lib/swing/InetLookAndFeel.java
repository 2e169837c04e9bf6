/*
 * Holds the shared colors of the glass-style buttons. Its static helper fills a rectangle with a
 * vertical gradient from a lighter tint of a color down to the color itself. The class has only
 * static members and cannot be instantiated.
 */
package com.inet.lib.swing;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

/**
 * Colors and painting helpers of the glass style of buttons and title lines.
 */
public class InetLookAndFeel {

    /**
     * Base color of buttons.
     */
    public static final Color ILNF_BUTTON_COLOR = new Color( 200, 214, 232 );

    /**
     * Color of a focused button.
     */
    public static final Color ILNF_BUTTON_FOCUSED_COLOR = new Color( 178, 200, 228 );

    /**
     * Color of a button under the mouse.
     */
    public static final Color ILNF_BUTTON_ROLLOVER_COLOR = new Color( 160, 190, 230 );

    /**
     * Color of a pressed or selected button.
     */
    public static final Color ILNF_BUTTON_PRESSED_COLOR = new Color( 120, 160, 215 );

    /**
     * Color of a disabled button.
     */
    public static final Color ILNF_BUTTON_DISABLED_COLOR = new Color( 225, 225, 225 );

    /**
     * No instances.
     */
    private InetLookAndFeel() {
    }

    /**
     * Paint a vertical glass gradient: light at the top, the given color at the bottom.
     *
     * @param g the graphics
     * @param color the base color
     * @param x the left edge
     * @param y the top edge
     * @param width the width
     * @param height the height
     */
    public static void paintGradient( Graphics g, Color color, int x, int y, int width, int height ) {
        // The cast requires a Graphics2D, which Swing painting supplies.
        Graphics2D g2 = (Graphics2D)g;
        Paint oldPaint = g2.getPaint();
        // Each channel of the light color lies halfway to white. Example: the button color 200,
        // 214, 232 gives 227, 234, 243.
        Color light = new Color( ( color.getRed() + 255 ) / 2, ( color.getGreen() + 255 ) / 2, ( color.getBlue() + 255 ) / 2 );
        g2.setPaint( new GradientPaint( x, y, light, x, y + height, color ) );
        g2.fillRect( x, y, width, height );
        // The previous paint is restored, so later painting with g is unaffected.
        g2.setPaint( oldPaint );
    }
}
