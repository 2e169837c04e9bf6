package com.inet.cache.image;

import java.awt.image.BufferedImage;

/**
 * {@link BufferedImage} with size 1x1.
 */
public class SinglePixelImage extends BufferedImage
{
    /**
     * Each instance has its own 1x1 raster; type 2 is BufferedImage.TYPE_INT_ARGB.
     */
    public SinglePixelImage()
    {
        // 2 ::= ARGB
        super( 1, 1, 2 );
    }
}
