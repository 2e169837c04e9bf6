package com.inet.plugin.image;

import java.awt.image.BufferedImage;

/**
 * Extension that provides the logo of the product, e.g. from the current theme.
 * 
 * @see ProductLogoGenerator
 */
public interface ProductLogoProvider
{
    /**
     * Create the logo.
     * 
     * @param productTitle the title of the product
     * @param height the height of the logo in pixels
     * @param iconOnly true for the icon without the title
     * @param inverseTextColor true for a dark background
     * @return the logo or null to use the default
     */
    BufferedImage provideLogo( String productTitle, int height, boolean iconOnly, boolean inverseTextColor );
}
