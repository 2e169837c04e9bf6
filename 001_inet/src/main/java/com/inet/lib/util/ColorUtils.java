package com.inet.lib.util;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

/**
 * Some utility methods to handle Colors
 * 
 */
public class ColorUtils {

    /**
     * Built on the first call to getDefaultCheckesPaint. Later calls return it regardless of the
     * rectangle passed.
     */
    private static TexturePaint checkesPaint = null;

    private static final Color[] defaultPalette = new Color[] {
        Color.black, Color.blue, Color.cyan, Color.darkGray, Color.gray, Color.green, Color.lightGray, Color.magenta,
        Color.orange, Color.pink, Color.red, Color.white, Color.yellow, new Color( 200, 70, 100 )
    };

    private static Color[] userPalette = new Color[14];

    private static int userColorIndex = 0;

    /**
     *Gets the perceived brightness of a RGB value, 0=dark
     *@param c Color to convert to gray scale
     *@return an Int from 0 to 255 making up the Lumiosity
     */
    public static int getLumiosity( Color c ) {
        // Weighted sum of red, green and blue, truncated; pure red 255 gives 76.
        return (int)( 0.2999 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue() );
    }

    /**
     * Retrieves the distance between two colors, between 0 and 441
     * @param c1 Color to compare
     * @param c2 Color to compare
     * @return an Int showing the distance between two colors
     */
    public static int getColorDistance( Color c1, Color c2 ) {
        int a = c1.getRed() - c2.getRed();
        int b = c1.getGreen() - c2.getGreen();
        int c = c1.getBlue() - c2.getBlue();

        // Euclidean distance in RGB. The maximum, black to white, is sqrt(3 * 255 * 255) = 441.67,
        // truncated to 441.
        return (int)Math.sqrt( a * a + c * c + b * b );
    }

    /**
     * Creates a transparent version of a color
     * @param c Color to make transparent
     * @param alpha transparency where 0 = fully transparent and 255 = opaque
     * @return the transparent version of the color passed in
     */
    public static Color addTransparency( Color c, int alpha ) {
        // Color throws IllegalArgumentException if alpha is outside 0 to 255.
        return new Color( c.getRed(), c.getGreen(), c.getBlue(), alpha );
    }

    /**
     * Creates an inverted version of a color
     * @param c Color to reverse, the alpha value is kept
     * @return the inverted version of the color passed in
     */
    public static Color getInvertedColor( Color c ) {
        return new Color( 255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue(), c.getAlpha() );
    }

    /**
     * create a default paint texture which show a checks pattern, 
     * @param r the bounds of the pattern. The pattern is repeted 
     * @return the TexturePaint
     */
    public static TexturePaint getDefaultCheckesPaint( Rectangle r ) {
        if( checkesPaint == null ) {
            checkesPaint = getCheckesPaint( r, Color.DARK_GRAY, Color.GRAY );
        }
        return checkesPaint;
    }

    /**
     * create a paint texture which show a checks pattern, 
     * @param r the bounds of the pattern. The pattern is repeated 
     *        to fill the bounds. Set the bounds to null if used
     *        on a Graphics2D. You can use a Paint object directly 
     *        on the Graphics.setPaint. Use the create of the
     *        PaintContext of this TexturePaint object if used inside a
     *        Paint object.
     * @param deepCol Color of one tile
     * @param lightCol Color of another tile
     * @return the TexturePaint
     */
    public static TexturePaint getCheckesPaint( Rectangle r, Color deepCol, Color lightCol ) {
        // Four 10x10 tiles with deepCol on the diagonal. The image has no alpha channel, so the
        // pattern is opaque.
        BufferedImage bi = new BufferedImage( 20, 20, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = bi.createGraphics();
        g.setColor( deepCol );
        g.fillRect( 0, 0, 10, 10 );
        g.fillRect( 10, 10, 10, 10 );
        g.setColor( lightCol );
        g.fillRect( 0, 10, 10, 10 );
        g.fillRect( 10, 0, 10, 10 );

        return new TexturePaint( bi, r );
    }

    /**
     * create a paint texture which shows
     * stripes at a 45 degree angle
     * @param r the bounds of the pattern. The pattern is repeated 
     *        to fill the bounds. Set the bounds to null if used
     *        on a Graphics2D. You can use the Paint objekt directly 
     *        on the Graphics.setPaint. Use the create of the
     *        PaintContext of this TexturePaint object if used inside a
     *        Paint object
     * @param whiteCol Color of the background
     * @param blackCol Color of the stripes
     * @return the TexturePaint
     */
    public static TexturePaint getStripesPaint( Rectangle r, Color whiteCol, Color blackCol ) {
        BufferedImage bi = new BufferedImage( 20, 20, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = bi.createGraphics();
        g.setColor( whiteCol );
        g.fillRect( 0, 0, 20, 20 );
        g.setColor( blackCol );
        // A corner triangle and a band across the opposite corner. When tiled they join into
        // continuous 45 degree stripes.
        Polygon p = new Polygon( new int[]{ 0, 10, 0 }, new int[]{ 0, 0, 10 }, 3 );
        g.fillPolygon( p );
        p = new Polygon( new int[]{ 20, 20, 10, 0 }, new int[]{ 0, 10, 20, 20 }, 4 );
        g.fillPolygon( p );
        return new TexturePaint( bi, r );
    }
    
    /**
     * Return the current default palette.
     * 
     * @return the colors
     */
    public static Color[] getDefaultPalette() {
        // Returns the shared array itself, so changes by the caller affect later calls.
        return defaultPalette;
    }

    /**
     * @return the user palette
     */
    public static Color[] getUserPalette() {
        return userPalette;
    }

    /**
     * @param c the color to add to user palette
     */
    public static void addUserColor( Color c ) {
        // Null and fully transparent colors are ignored, as are colors already in either palette.
        // equals compares alpha too.
        if( c == null || c.getAlpha() == 0 ) {
            return;
        }
        for( int i = 0; i < defaultPalette.length; i++ ) {
            if( c.equals( defaultPalette[i] ) ) {
                return;
            }
        }
        for( int i = 0; i < userPalette.length; i++ ) {
            if( c.equals( userPalette[i] ) ) {
                return;
            }
        }
        for( int i = 0; i < userPalette.length; i++ ) {
            if( userPalette[i] == null ) {
                userPalette[i] = c;
                return;
            }
        }
        // Once all 14 slots are used, the oldest entry is overwritten in ring order.
        userPalette[userColorIndex] = c;
        userColorIndex++;
        if( userColorIndex == userPalette.length ) {
            userColorIndex = 0;
        }
    }

    /**
     * Converts the cc color to the alpha value. 
     * @param color the color value that include the alpha value
     * @return Alpha value from 0 to 255
     */
    public static int getAlpha( int color ) {
        // The top byte holds the inverted alpha: 0x00 gives 255, 0x7F gives 128, 0x80 gives 127
        // and 0xFF gives 0. The shift keeps the sign, so top bytes below 0x80 come out negative
        // and are corrected by adding 256.
        int a = ~( color >> 24 );
        if( a < 0 ) {
            a = 256 + a;
        }
        return a;
    }

    /**
     * Convert a Java Color to the abgr encoded color
     * @param col the color, can be null
     * @return the ABGR color value or -1 if the color is null
     */
    public static int toCcColor( Color col ) {
        if( col == null ) {
            return -1;
        }
        int v = col.getRGB();
        // Inverts the alpha byte and swaps red and blue, while green stays. Opaque Java red
        // 0xFFFF0000 becomes 0x000000FF. The null result -1 reads as alpha 0, so toJavaColor turns
        // it back into null.
        return ( ( ~v ) & 0xFF000000 ) | ( ( v & 0xFF ) << 16 ) + ( v & 0xFF00 ) + ( ( v & 0xFF0000 ) >> 16 );
    }

    /**
     * @param color from ABGR
     * @return shadow converted to ABGR
     */
    public static int getShadowColor( int color ) {
        // The same color with alpha 127, in the ABGR format.
        return toCcColor( new Color( ColorUtils.getRed( color ), ColorUtils.getGreen( color ),
                                     ColorUtils.getBlue( color ), 127 ) );
    }

    /**
     * @param col a color value from the ABGR color system
     * @return red The Red component of the color passed in (0-255)
     */
    public static int getRed( int col ) {
        // In the ABGR format red is in the low byte and blue is in bits 16 to 23.
        return col & 0xFF;
    }

    /**
     * @param col a color value from the ABGR color system
     * @return blue The Blue component of the color passed in (0-255)
     */
    public static int getBlue( int col ) {
        return ( col & 0xFF0000 ) >> 16;
    }

    /**
     * @param col a color value from the ABGR color system
     * @return green The Green component of the color passed in (0-255)
     */
    public static int getGreen( int col ) {
        return ( col & 0xFF00 ) >> 8;
    }

    /**
     * Converts the cc color to a Java color. 
     * @param color the ABGR color value that include the alpha value
     * @return a color or null if the alpha value is 0
     */
    public static Color toJavaColor( int color ) {
        if( getAlpha( color ) == 0 ) {
            return null;
        }
        // The same swap in reverse: red moves from the low byte to bits 16 to 23, blue the other
        // way, and the alpha byte is inverted again.
        color = ( ( ( ~color ) & 0xFF000000 ) | ( ( color & 0xFF ) << 16 ) + ( color & 0xFF00 )
                  + ( ( color & 0xFF0000 ) >> 16 ) );
        return new Color( color, true );
    }

    /**
     * Convert an transparent to a non transparent color by use the background for the alpha channel
     * @param bgColor the background color
     * @param currColor the color to convert
     * @return converted color or null if the alpha is 0
     */
    public static Color getOpaqueColor( Color bgColor, Color currColor ) {
        if( bgColor == null ) { // default background is white
            bgColor = new Color( 255, 255, 255 );
        }
        if( currColor == null || currColor.getAlpha() == 0 ) {
            return null;
        }
        float f = (float)currColor.getAlpha() / 255F;
        // The result is opaque. Each channel is bg * (1 - a) + color * a, with both parts
        // truncated separately.
        return new Color( (int)( bgColor.getRed() * ( 1 - f ) ) + (int)( currColor.getRed() * f ),
                          (int)( bgColor.getGreen() * ( 1 - f ) ) + (int)( currColor.getGreen() * f ),
                          (int)( bgColor.getBlue() * ( 1 - f ) ) + (int)( currColor.getBlue() * f ) );
    }

    /**
     * Convert an transparent to a non transparent color by use the background for the alpha channel
     * @param bgColor the background color
     * @param col the color to convert
     * @return converted color
     */
    public static int getOpaqueColor( int bgColor, int col ) {
        // A transparent or missing color comes back as -1, which toJavaColor reads as no color.
        return toCcColor( getOpaqueColor( toJavaColor( bgColor ), toJavaColor( col ) ) );
    }

    /**
     * Convert an transparent to a non transparent paint by use the background for the alpha channel
     * @param bgColor the background color
     * @param currPaint the paint to convert
     * @return converted color
     */
    public static Paint getOpaquePaint( Color bgColor, Paint currPaint ) {

        // Only translucent Colors and GradientPaints are flattened. Opaque, bitmask and other
        // paints are returned as they are. A fully transparent gradient end becomes white.
        switch( currPaint.getTransparency() ) {
            case Paint.OPAQUE:
                break;
            case Paint.BITMASK:
                break;
            default:
                if( currPaint instanceof Color ) {
                    return getOpaqueColor( bgColor, (Color)currPaint );
                } else if( currPaint instanceof GradientPaint ) {
                    GradientPaint p = (GradientPaint)currPaint;
                    Color c1 = getOpaqueColor( bgColor, p.getColor1() );
                    if( c1 == null ) {
                        c1 = Color.WHITE;
                    }
                    Color c2 = getOpaqueColor( bgColor, p.getColor2() );
                    if( c2 == null ) {
                        c2 = Color.WHITE;
                    }
                    return new GradientPaint( p.getPoint1(), c1, p.getPoint2(), c2 );
                }
                break;
        }
        return currPaint;
    }

    /**
     * Some text colors are stored in ARGB format with the alpha masked in the upper 8 bits.
     * 
     * @param argbColorVal An alpha masked color value.
     * @return A RGB color value.
     */
    public static int getRgbColorVal( int argbColorVal ) {
        return argbColorVal & 0xFFFFFF;
    }

    /**
     * Adjusts the transparency/alpha value of the argbColor to the level passed in.
     * <p>
     * This is only used to reduce the transparency of an object to the lowest transparency passed in. If the object's
     * transparency is already less than minTrans, it is returned unchanged.
     * 
     * @param argbColor A 32-bit ARGB color.
     * @param minTrans The lowest transparency level to be used.
     * @return The 32-bit color value with the transparency set to the lowest transparency value.
     */
    public static int setMinTransparenceLevel( int argbColor, float minTrans ) {
        // Treats the top byte as inverted alpha, as getAlpha does. minTrans is a fraction where 1
        // means opaque. Alpha is only ever lowered, never raised.
        int currentTrans = getAlpha( argbColor );
        int newTrans = (int)( 255f * minTrans );
        if( newTrans < currentTrans ) {
            // Example: minTrans 0.5 gives 127, and ~127 << 24 puts 0x80 into the top byte, which
            // getAlpha reads as 127.
            int descretClip = ~newTrans << 24;
            // Set the transparency bits to 0 then OR the new transparency value
            argbColor = ( argbColor & 0xFFFFFF ) | descretClip;
        }
        return argbColor;

    }
}
