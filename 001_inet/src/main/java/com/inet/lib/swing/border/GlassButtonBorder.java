/*
 * A button border that draws a rounded frame only while the button is selected, under the mouse or
 * pressed. Otherwise it only reserves the space given at construction.
 */
package com.inet.lib.swing.border;

import com.inet.lib.swing.InetLookAndFeel;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.border.AbstractBorder;

/**
 * Border of glass style buttons: a rounded frame if the button is selected, pressed or under the mouse, else only
 * space.
 */
public class GlassButtonBorder extends AbstractBorder {

    private final Insets insets;

    /**
     * Create the border.
     *
     * @param insets the space around the content of the button
     */
    public GlassButtonBorder( Insets insets ) {
        this.insets = insets;
    }

    @Override
    public void paintBorder( Component c, Graphics g, int x, int y, int width, int height ) {
        // On a component that is not a button the border paints nothing but still keeps its
        // insets.
        if( c instanceof AbstractButton ) {
            ButtonModel model = ( (AbstractButton)c ).getModel();
            if( model.isSelected() || model.isRollover() || model.isPressed() ) {
                g.setColor( InetLookAndFeel.ILNF_BUTTON_PRESSED_COLOR.darker() );
                // width - 1 and height - 1 keep the right and bottom lines inside the component;
                // the corners use an arc of 6 pixels.
                g.drawRoundRect( x, y, width - 1, height - 1, 6, 6 );
            }
        }
    }

    @Override
    public Insets getBorderInsets( Component c, Insets newInsets ) {
        // The values are copied into the caller's Insets instead of handing out the stored object,
        // so a caller cannot change this border through the result.
        newInsets.set( insets.top, insets.left, insets.bottom, insets.right );
        return newInsets;
    }
}
