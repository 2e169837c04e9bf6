/*
 * Static helpers that pin a component to one fixed size and build one pixel gray line borders from
 * a bit mask of sides.
 */
package com.inet.lib.util;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * Helpers for Swing components.
 */
public class SwingFunctions {

    /**
     * The color of separator lines.
     */
    private static final Color LINE_COLOR = Color.GRAY;

    /**
     * No instances.
     */
    private SwingFunctions() {
    }

    /**
     * Set the minimum, preferred and maximum size of a component to the same size.
     *
     * @param component the component
     * @param width the width
     * @param height the height
     */
    public static void setFixedSize( JComponent component, int width, int height ) {
        Dimension size = new Dimension( width, height );
        component.setMinimumSize( size );
        component.setPreferredSize( size );
        // Setting all three sizes makes layouts that honor the minimum or maximum size keep the
        // component at exactly this size.
        component.setMaximumSize( size );
    }

    /**
     * Create a border with a thin line on some sides.
     *
     * @param sides the sides as bit mask: 1 top, 2 bottom, 4 left, 8 right
     * @return the border
     */
    public static Border createSideBorder( int sides ) {
        // Each bit gives a line one pixel wide or none, reordered into the top, left, bottom,
        // right order of createMatteBorder. For example, 5 gives lines at top and left, and 10
        // gives lines at bottom and right. Bits above 8 are ignored.
        return BorderFactory.createMatteBorder( sides & 1, ( sides >> 2 ) & 1, ( sides >> 1 ) & 1, ( sides >> 3 ) & 1, LINE_COLOR );
    }
}
