/*
 * Shared color and border helpers for the dialogs.
 */
package com.inet.lib.swing;

import com.inet.lib.util.SwingFunctions;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Common colors and borders of the dialogs.
 */
public class LaF {

    /**
     * The color that title panels fade to.
     */
    public static final Color CLR_GRADIENT = new Color( 214, 226, 242 );

    /**
     * The space between a border line and the content.
     */
    private static final int SPACE = 5;

    /**
     * No instances.
     */
    private LaF() {
    }

    /**
     * Get a border with a separator line and some space on the given sides.
     *
     * @param sides the sides as bit mask: 1 top, 2 bottom, 4 left, 8 right
     * @return the border
     */
    public static Border getBorder( int sides ) {
        // The outer border draws lines on the chosen sides, and the inner empty border adds 5
        // pixels on those same sides only. createEmptyBorder takes top, left, bottom, right, so
        // bit 4 goes second. Example: sides 3 (top and bottom) gives insets of 5, 0, 5, 0.
        return BorderFactory.createCompoundBorder( SwingFunctions.createSideBorder( sides ),
                        BorderFactory.createEmptyBorder( ( sides & 1 ) != 0 ? SPACE : 0, ( sides & 4 ) != 0 ? SPACE : 0,
                                                         ( sides & 2 ) != 0 ? SPACE : 0, ( sides & 8 ) != 0 ? SPACE : 0 ) );
    }
}
