/*
 * Turns any AWT image into PNG bytes in memory through ImageIO; an image that isn't a
 * RenderedImage is first copied into an ARGB BufferedImage.
 */
package com.inet.graphics.encode;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Encodes images as PNG.
 */
public class PNGEncoder {

    /**
     * Encode an image as PNG.
     *
     * @param image the image
     * @return the PNG data
     * @throws IOException if the image can't be encoded
     */
    public static byte[] getPNGImageData( Image image ) throws IOException {
        RenderedImage rendered;
        if( image instanceof RenderedImage ) {
            rendered = (RenderedImage)image;
        } else {
            // The size is read with no observer, so the image must be fully loaded; an unknown
            // width or height of -1 makes the BufferedImage constructor throw.
            BufferedImage buffered = new BufferedImage( image.getWidth( null ), image.getHeight( null ), BufferedImage.TYPE_INT_ARGB );
            Graphics g = buffered.getGraphics();
            g.drawImage( image, 0, 0, null );
            // Releases the graphics context once the copy is drawn.
            g.dispose();
            rendered = buffered;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false instead of throwing when no writer accepts the image.
        if( !ImageIO.write( rendered, "png", out ) ) {
            throw new IOException( "No PNG writer for the image " + image );
        }
        return out.toByteArray();
    }
}
