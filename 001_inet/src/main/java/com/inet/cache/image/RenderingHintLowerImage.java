/*
 * A single rendering hint key whose values must be Integer objects.
 */
package com.inet.cache.image;

import java.awt.RenderingHints;

/**
 * Rendering hint to reduce the resolution of images that are drawn with a graphics. The value is an Integer, 1 means
 * that images are drawn with fewer pixels.
 */
public class RenderingHintLowerImage extends RenderingHints.Key {

    /**
     * The key of the hint.
     */
    public static final RenderingHintLowerImage KEY = new RenderingHintLowerImage();

    private RenderingHintLowerImage() {
        super( 0x494E4554 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCompatibleValue( Object val ) {
        // Any Integer passes, not only 1; RenderingHints rejects a value of another type for this
        // key with an IllegalArgumentException.
        return val instanceof Integer;
    }
}
