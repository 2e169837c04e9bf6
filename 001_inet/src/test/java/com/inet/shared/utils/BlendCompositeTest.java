package com.inet.shared.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * Layers drawn with a blend mode, a mask and a backdrop, as the layers of a drawing blend them. Java2D hands a
 * composite the image in tiles, so a mask or backdrop that ends inside a tile is cut at the tile's offset.
 */
public class BlendCompositeTest
{

    /**
     * Fills a 200 x 200 white image with a color through the composite. The fill is antialiased, so it is composed in
     * tiles of 32 x 32.
     */
    static BufferedImage draw( BlendComposite composite, Color color )
    {
        BufferedImage image = new BufferedImage( 200, 200, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = image.createGraphics();
        g.setColor( Color.WHITE );
        g.fillRect( 0, 0, 200, 200 );
        g.setComposite( composite );
        g.setColor( color );
        g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        g.fill( new Rectangle( 0, 0, 200, 200 ) );
        g.dispose();
        return image;
    }

    static BufferedImage filled( int width, int height, int type, Color color )
    {
        BufferedImage image = new BufferedImage( width, height, type );
        Graphics2D g = image.createGraphics();
        g.setColor( color );
        g.fillRect( 0, 0, width, height );
        g.dispose();
        return image;
    }

    @Test
    public void greenAndBlueTakeTheirChannelOfTheSource()
    {
        Color color = new Color( 10, 200, 30 );
        assertEquals( new Color( 255, 200, 255 ).getRGB(), draw( new BlendComposite( BlendComposite.BlendingMode.GREEN ), color ).getRGB( 5, 5 ) );
        assertEquals( new Color( 255, 255, 30 ).getRGB(), draw( new BlendComposite( BlendComposite.BlendingMode.BLUE ), color ).getRGB( 5, 5 ) );
    }

    @Test
    public void maskOfAGrayImageOrSmallerThanTheImage()
    {
        BufferedImage gray = filled( 200, 200, BufferedImage.TYPE_BYTE_GRAY, Color.WHITE );
        assertEquals( Color.RED.getRGB(), draw( new BlendComposite( BlendComposite.BlendingMode.NORMAL, 1, gray ), Color.RED ).getRGB( 5, 5 ) );

        // the mask ends inside a tile: its part in that tile still counts, the rest is not drawn
        BufferedImage small = filled( 100, 100, BufferedImage.TYPE_INT_ARGB, Color.WHITE );
        BufferedImage image = draw( new BlendComposite( BlendComposite.BlendingMode.NORMAL, 1, small ), Color.RED );
        assertEquals( Color.RED.getRGB(), image.getRGB( 98, 5 ) );
        assertEquals( Color.WHITE.getRGB(), image.getRGB( 102, 5 ) );
    }

    @Test
    public void backdropThatEndsInsideATile()
    {
        BlendComposite composite = new BlendComposite( BlendComposite.BlendingMode.MULTIPLY );
        composite.setBackdrop( filled( 100, 100, BufferedImage.TYPE_INT_ARGB, Color.GRAY ) );
        BufferedImage image = draw( composite, Color.YELLOW );
        assertEquals( image.getRGB( 5, 5 ), image.getRGB( 98, 5 ) );
    }
}
