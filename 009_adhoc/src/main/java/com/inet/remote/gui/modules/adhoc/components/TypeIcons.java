package com.inet.remote.gui.modules.adhoc.components;

import java.awt.image.BufferedImage;

import nextapp.echo2.app.AwtImageReference;
import nextapp.echo2.app.ImageReference;

/**
 * The icons of the column types. Each type has a blank placeholder of 16x16 pixels.
 */
public class TypeIcons
{
    private static final ImageReference BLANK = new AwtImageReference( new BufferedImage( 16, 16, BufferedImage.TYPE_INT_ARGB ) );

    /**
     * Returns the icon of a column type.
     *
     * @param type the type of the column
     * @return the icon
     */
    public static ImageReference getIcon( int type )
    {
        return BLANK;
    }
}
