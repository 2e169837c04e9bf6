/*
 * Fills its whole area with a gradient whose geometry a LimitedBorderGradientPosition computes
 * from the current size at every paint, so the gradient follows resizing.
 */
package com.inet.lib.swing.gradient;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * A panel with a color gradient as background.
 */
public class ColorGradientPanel extends JPanel {

    private final Color color1;

    private final Color color2;

    private final LimitedBorderGradientPosition position;

    /**
     * Create the panel.
     *
     * @param color1 the first color of the gradient
     * @param color2 the second color of the gradient
     * @param position where the gradient lies
     */
    public ColorGradientPanel( Color color1, Color color2, LimitedBorderGradientPosition position ) {
        this.color1 = color1;
        this.color2 = color2;
        this.position = position;
        // Opaque because paintComponent covers every pixel itself.
        setOpaque( true );
    }

    @Override
    protected void paintComponent( Graphics g ) {
        // The paint is set on a copy of the graphics, so the original used for children and border
        // keeps its state; the copy is disposed after the fill.
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setPaint( position.createPaint( color1, color2, getWidth(), getHeight() ) );
        g2.fillRect( 0, 0, getWidth(), getHeight() );
        g2.dispose();
    }
}
