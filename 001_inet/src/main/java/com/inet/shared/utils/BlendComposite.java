package com.inet.shared.utils;

import com.inet.cache.PersistenceKey;
import com.inet.cache.image.SerializableImage;
import com.inet.logging.LogManager;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BlendComposite implements Composite
{
    /**
     * Global switch for the backdrop warnings in compose. Each warning includes a full stack
     * trace.
     */
    public static boolean ISDEBUG = false;

    /**
     * Alpha
     */
    private final float alpha;

    /**
     * Mask to restrict the effect in a range
     */
    private BufferedImage mask;

    /**
     * Backdrop that leave the image in the original state
     */
    private BufferedImage backdrop;

    @Nonnull
    private final BlendingMode mode;

    /**
     * When set, getBackdrop loads the image from this provider on first use.
     */
    private Supplier<BufferedImage> backdropProvider;

    /**
     * List of possible blending modes
     */
    public enum BlendingMode
    {
        AVERAGE( 0x01 ),
        MULTIPLY( 0x02 ),
        SCREEN( 0x03 ),
        DARKEN( 0x04 ),
        LIGHTEN( 0x05 ),
        OVERLAY( 0x06 ),
        HARD_LIGHT( 0x07 ),
        SOFT_LIGHT( 0x08 ),
        DIFFERENCE( 0x09 ),
        NEGATION( 0x0A ),
        EXCLUSION( 0x0B ),
        COLOR_DODGE( 0x0C ),
        INVERSE_COLOR_DODGE( 0x0D ),
        SOFT_DODGE( 0x0E ),
        COLOR_BURN( 0x0F ),
        INVERSE_COLOR_BURN( 0x10 ),
        SOFT_BURN( 0x11 ),
        REFLECT( 0x12 ),
        GLOW( 0x13 ),
        FREEZE( 0x14 ),
        HEAT( 0x15 ),
        ADD( 0x16 ),
        SUBTRACT( 0x17 ),
        STAMP( 0x18 ),
        RED( 0x19 ),
        GREEN( 0x1a ),
        BLUE( 0x1b ),
        HUE( 0x1c ),
        SATURATION( 0x1d ),
        COLOR( 0x1e ),
        LUMINOSITY( 0x1f ),
        NORMAL( 0x20 ),

        /**
         * Add Alpha
         */
        ADDALPHA( 0x21 ),

        /**
         * Delete Alpha
         */
        WITHOUTALPHA( 0x22 );

        private final byte id;

        /**
         * @param id Blending mode id
         */
        BlendingMode( int id )
        {
            // All ids are between 0x01 and 0x22, so the narrowing to byte keeps them unchanged.
            this.id = (byte)id;
        }

        /**
         * Get the Blending Id
         *
         * @return Blending id
         */
        public byte getId()
        {
            return this.id;
        }

        /**
         * Get the blending Mode
         *
         * @param id Blending Mode Id
         * @return Blending mode, Normal as default
         */
        public static @Nonnull BlendingMode getBlendingMode( byte id )
        {
            // Linear scan over the constants. Any id without a constant falls back to NORMAL
            // instead of failing.
            for( BlendingMode mode : BlendingMode.values() )
            {
                if( mode.getId() == id )
                {
                    return mode;
                }
            }
            return NORMAL;
        }

        @Override
        public String toString()
        {
            return "BlendingMode{" +
                "mode=" + this.name() +
                '}';
        }

    }

    /**
     * Constructor
     *
     * @param mode Blending mode
     */
    public BlendComposite( @Nonnull BlendingMode mode )
    {
        // Full alpha applies the blend at full strength.
        this( mode, 1.0f );
    }

    /**
     * Constructor
     *
     * @param mode Blending mode
     * @param alpha Alpha Value
     * @throws IllegalArgumentException
     */
    public BlendComposite( @Nonnull BlendingMode mode, float alpha ) throws IllegalArgumentException
    {
        this( mode, alpha, null );
    }

    /**
     * Constructor
     *
     * @param mode Blending mode
     * @param alpha Alpha value
     * @param smask Mask
     * @throws IllegalArgumentException
     */
    public BlendComposite( @Nonnull BlendingMode mode, float alpha, BufferedImage smask ) throws IllegalArgumentException
    {
        this.mode = mode;
        // Both bounds are inclusive, so 0.0 and 1.0 are accepted.
        if( alpha < 0.0f || alpha > 1.0f )
        {
            throw new IllegalArgumentException( "alpha must be comprised between 0.0f and 1.0f" );
        }
        this.alpha = alpha;
        this.mask = smask;
    }

    /**
     * Get the blending mask
     *
     * @return Mask
     */
    public BufferedImage getMask()
    {
        return this.mask;
    }

    /**
     * Set the blend backdrop used for no changes pixels, this parameter
     * garant that are not applied modification to the original image.
     *
     * @param backdrop
     */
    public void setBackdrop( BufferedImage backdrop )
    {
        // An explicit backdrop wins over any pending provider. The previous image is flushed
        // before it is replaced.
        this.backdropProvider = null;
        if( this.backdrop != null )
        {
            this.backdrop.flush();
        }
        this.backdrop = backdrop;
    }

    /**
     * Set the blend that used with no changes pixels. This method load only on
     * demand the image. <br>
     * This parameter garant that are not applied modification to the original
     * image.
     *
     * @param backdropProvider
     */
    public void setBackdropProvider( Supplier<BufferedImage> backdropProvider )
    {
        // The current image is flushed but kept until getBackdrop runs the provider and replaces
        // it.
        if( this.backdrop != null )
        {
            this.backdrop.flush();
        }
        this.backdropProvider = backdropProvider;
    }

    /**
     * Get the blend backdrop
     *
     * @return the backdrop or null if no backdrop is present
     * @see #setBackdrop(java.awt.image.BufferedImage)
     */
    public BufferedImage getBackdrop()
    {
        if( this.backdropProvider != null )
        {
            // The provider is called at most once. Its result, even null, replaces the backdrop.
            this.backdrop = this.backdropProvider.get();
            this.backdropProvider = null;
        }
        return this.backdrop;
    }

    /**
     * Creates a BlendComposite object with the specified mode.
     *
     * @param mode
     * @return BlendComposite with the specific mode
     */
    public static BlendComposite getInstance( @Nonnull BlendingMode mode )
    {
        return new BlendComposite( mode );
    }

    /**
     * Creates a BlendComposite object with the specified mode and constant
     * alpha.
     *
     * @param mode
     * @param alpha
     * @return BlendComposite with mode and alpha
     */
    public static BlendComposite getInstance( @Nonnull BlendingMode mode, float alpha )
    {
        return new BlendComposite( mode, alpha );
    }

    private static boolean isDirectRgbModel( ColorModel cm )
    {
        // Accepts only int-packed direct models with RGB in the low 24 bits. A model with four
        // components must also keep alpha in the top byte; three-component models are accepted
        // whatever their alpha mask.
        return cm instanceof DirectColorModel dcm
                && cm.getTransferType() == DataBuffer.TYPE_INT
                && dcm.getRedMask() == 0x00ff_0000
                && dcm.getGreenMask() == 0x0000_ff00
                && dcm.getBlueMask() == 0x0000_00ff
                && (dcm.getNumComponents() != 4 || dcm.getAlphaMask() == 0xff00_0000);
    }

    /**
     * Derive with a new Blending Mode
     *
     * @param mode Blending Mode
     * @return BlendComposite
     */
    public BlendComposite derive( @Nonnull BlendingMode mode )
    {
        if( getMode() == mode )
        {
            return this;
        }
        // The derived instance carries only mode and alpha. It has no mask and no backdrop.
        return new BlendComposite( mode, getAlpha() );
    }

    /**
     * Derive with the mask scaled to the given size
     *
     * @param width mask width
     * @param height mask height
     * @return Blend Composite
     */
    public BlendComposite derive( int width, int height )
    {
        BufferedImage innerMask = getMask();
        // A new instance is built only when a mask exists and its size differs. The mask is
        // rescaled smoothly and the backdrop is not carried over.
        if( innerMask != null && (innerMask.getWidth() != width || innerMask.getHeight() != height) )
        {
            return new BlendComposite( getMode(), this.alpha, new SerializableImage( innerMask.getScaledInstance( width, height, BufferedImage.SCALE_SMOOTH ), null ) );
        }
        return this;

    }

    /**
     * Derive the alpha value
     *
     * @param alpha
     * @return blending mode with the alpha value
     */
    public BlendComposite derive( float alpha )
    {
        // An unchanged alpha returns this instance, which was already range-checked. A new
        // instance keeps the mask but not the backdrop.
        if( this.alpha == alpha )
        {
            return this;
        }
        if( alpha < 0.0f || alpha > 1.0f )
        {
            throw new IllegalArgumentException( "alpha must be comprised between 0.0f and 1.0f" );
        }
        return new BlendComposite( getMode(), alpha, getMask() );
    }

    /**
     * Get the alpha value
     *
     * @return Alpha
     */
    public float getAlpha()
    {
        return this.alpha;
    }

    /**
     * Get the blending mode
     *
     * @return Blending Mode
     */
    public @Nonnull BlendingMode getMode()
    {
        return this.mode;
    }

    /**
     * Get the hashcode
     *
     * @return int hash code
     */
    @Override
    public int hashCode()
    {
        // The mask is left out of the hash. Equal instances still hash equally, because they also
        // have equal mode and alpha.
        return Float.floatToIntBits( this.alpha ) * 31 + this.mode.hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof BlendComposite instance) )
        {
            return false;
        }

        BufferedImage mymask = getMask();
        // The backdrop and its provider are not part of equality. Mode, alpha and mask must all
        // match.
        return this.mode.hashCode() == instance.mode.hashCode() && this.alpha == instance.alpha && (mymask == null && instance.mask == null || mymask != null && instance.mask != null && mymask.equals( instance.mask ));
    }

    /**
     * Set Mask image
     *
     * @param mask Mask image
     */
    public void setMaskImage( BufferedImage mask )
    {
        this.mask = mask;
    }

    /**
     * Create Context
     *
     * @param srcColorModel src model
     * @param dstColorModel destination model
     * @param hints rendering hints
     * @return compositeContext
     */
    @Override
    public CompositeContext createContext( ColorModel srcColorModel, ColorModel dstColorModel, RenderingHints hints )
    {
        // The blend path unpacks pixels as packed ints with fixed RGB masks. Any other source or
        // destination model drops the blend mode and uses plain source-over with the same constant
        // alpha.
        if( !isDirectRgbModel( srcColorModel ) )
        {
            if( !this.throwWarning )
            {
                LogManager.getApplicationLogger().warn( "Incompatible color models src = " + srcColorModel );
                this.throwWarning = true;
            }
            // The fallback keeps the constant alpha but ignores mode, mask and backdrop.
            return AlphaComposite.getInstance( AlphaComposite.SRC_OVER, this.alpha ).createContext( srcColorModel, dstColorModel, hints );
        }
        if( !isDirectRgbModel( dstColorModel ) )
        {
            if( !this.throwWarning )
            {
                LogManager.getApplicationLogger().warn( "Incompatible color models dst = " + dstColorModel );
                this.throwWarning = true;
            }
            return AlphaComposite.getInstance( AlphaComposite.SRC_OVER, this.alpha ).createContext( srcColorModel, dstColorModel, hints );
        }
        // The context keeps a reference to this composite and reads mask, backdrop and alpha on
        // every compose. Changes made after createContext still take effect on later compose
        // calls.
        return new BlendContext( this );
    }
    /**
     * Set after the first incompatible-model warning, so each instance logs it only once.
     */
    public boolean throwWarning = false;

    /**
     * Get Mask alpha
     *
     * @param src mask rater
     * @param x width position
     * @param y height position
     * @return alpha value
     */
    private static int getMaskAlpha( Raster src, int x, int y )
    {
        // Reads the mask alpha at one pixel. The result is in 0..255, and 255 leaves the source
        // alpha unchanged.
        int bands = src.getNumBands();
        int[] pixels = new int[bands];
        src.getPixel( x, y, pixels );
        if( bands == 1 )
        {
            // With a single band, such as a gray image, the sample is the mask value.
            return pixels[0] & 0xff;
        }
        else if( bands >= 4 )
        {
            // With four or more bands, the fourth band is the alpha.
            return pixels[3] & 0xff;
        }
        else if( bands == 2 )
        {
            return pixels[1] & 0xff;
        }
        else if( bands == 3 )
        {
            // A three-band mask has no alpha, so it never restricts the effect.
            return 0xff;
        }
        else
        {
            return pixels[bands - 1] & 0xff;
        }
    }

    private static class BlendContext implements CompositeContext
    {

        /**
         * see {@link #getBlendFunction(com.inet.shared.utils.BlendComposite.BlendingMode)}
         */
        private final BlendFunction blendFunction;

        private final BlendComposite composite;

        private BlendContext( BlendComposite composite )
        {
            this.composite = composite;
            // The function is chosen once per context, because the mode is final.
            this.blendFunction = getBlendFunction( composite.getMode() );
        }

        /**
         * The context holds no native resources; its buffers are local to compose.
         */
        @Override
        public void dispose()
        {
        }

        /**
         * Compose mask
         *
         * @param src source ratser
         * @param dstIn destination input rater
         * @param dstOut destination output rater
         */
        @SuppressWarnings("deprecation")
        @Override
        public void compose( Raster src, Raster dstIn, WritableRaster dstOut )
        {
            // Only the overlap of source and destination is processed. Rows and columns beyond the
            // smaller raster are not written.
            int width = Math.min( src.getWidth(), dstIn.getWidth() );
            int height = Math.min( src.getHeight(), dstIn.getHeight() );

            float globalAlpha = this.composite.getAlpha();
            BufferedImage maskimg = this.composite.getMask();
            // This call runs a pending backdrop provider, so a lazily supplied backdrop is loaded
            // on the first compose and reused afterwards.
            BufferedImage backdropimg = this.composite.getBackdrop();
            WritableRaster maskRater = null;
            Raster backdropRater = null;
            if( maskimg != null )
            {
                // The sample model translation is the negated offset of this tile inside the full
                // image. Its absolute value is where the tile starts in a mask or backdrop sized
                // to the whole destination.
                int sampleX = Math.abs( dstIn.getSampleModelTranslateX() );
                int sampleY = Math.abs( dstIn.getSampleModelTranslateY() );
                // The mask is used directly only if it covers the tile at that offset. getSubimage
                // shares pixels and gives a raster starting at 0,0, so the loop's x and y index it
                // directly.
                if( maskimg.getWidth() >= sampleX + width && maskimg.getHeight() >= sampleY + height )
                {
                    maskRater = maskimg.getSubimage( sampleX, sampleY, width, height ).getRaster();
                }
                else
                {
                    // The stack trace makes this message expensive, so it is built only when debug
                    // logging is on.
                    if( LogManager.getApplicationLogger().isDebug() )
                    {
                        LogManager.getApplicationLogger().debug( "Mask Image outside the range. Mask size is " + maskimg.getWidth() + "x" + maskimg.getHeight() + "\tMaxposition is " + (sampleX + width) + "(" + width + "):" + (sampleY + height) + "(" + height + ")\nSrc Bounds => " + src.getBounds() + "\tDst Bounds => " + dstIn.getBounds() + "\n" + Arrays.toString( Thread.currentThread().getStackTrace() ) );
                    }
                    // The fallback mask starts fully transparent. Pixels the drawn mask does not
                    // reach get mask alpha 0, which leaves the destination unchanged there.
                    BufferedImage imgmask = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
                    imgmask.createGraphics().drawImage( maskimg, -sampleX, -sampleY, null );
                    maskRater = imgmask.getRaster();
                }
            }
            if( backdropimg != null )
            {
                // The backdrop is cut out of the full-image backdrop at the same tile offset as
                // the mask.
                int sampleX = Math.abs( dstIn.getSampleModelTranslateX() );
                int sampleY = Math.abs( dstIn.getSampleModelTranslateY() );
                if( backdropimg.getWidth() >= sampleX + width && backdropimg.getHeight() >= sampleY + height )
                {
                    backdropRater = backdropimg.getSubimage( sampleX, sampleY, width, height ).getRaster();
                }
                else
                {
                    if( backdropimg.getWidth() > sampleX && backdropimg.getHeight() > sampleY )
                    {
                        if( ISDEBUG )
                        {
                            LogManager.getApplicationLogger().warn( "Backdrop Image outside the range. Mask size is " + backdropimg.getWidth() + "x" + backdropimg.getHeight() + "\tMaxposition is " + (sampleX + width) + "(" + width + "):" + (sampleY + height) + "(" + height + ")\nSrc Bounds => " + src.getBounds() + "\tDst Bounds => " + dstIn.getBounds() + "\n" + Arrays.toString( Thread.currentThread().getStackTrace() ) );
                        }
                        // The padded backdrop is large enough for the tile offset plus the tile
                        // size. Areas the old backdrop does not cover stay fully transparent, so
                        // getSubimage at the offset cannot go out of bounds.
                        BufferedImage backdropimgnew = new BufferedImage( width + sampleX, height + sampleY, BufferedImage.TYPE_INT_ARGB );
                        Graphics2D graphics = backdropimgnew.createGraphics();
                        graphics.drawImage( backdropimg, 0, 0, null );
                        graphics.dispose();
                        backdropRater = backdropimgnew.getSubimage( sampleX, sampleY, width, height ).getRaster();
                    }
                    else if( ISDEBUG )
                    {
                        {
                            LogManager.getApplicationLogger().warn( "Backdrop Image outside the range. Mask size is " + backdropimg.getWidth() + "x" + backdropimg.getHeight() + "\tMaxposition is " + (sampleX + width) + "(" + width + "):" + (sampleY + height) + "(" + height + ")\nSrc Bounds => " + src.getBounds() + "\tDst Bounds => " + dstIn.getBounds() + "\n" + Arrays.toString( Thread.currentThread().getStackTrace() ) );
                        }
                    }
                }
            }
            // Per-pixel scratch arrays and row buffers are allocated once per compose call and
            // reused for every pixel.
            int[] blendresult = new int[4];
            // local parameters from the relative Blending Mode
            int[] src2 = new int[4];
            int[] dst2 = new int[4];
            int[] srcRaster = new int[width];
            int[] dstRaster = new int[width];
            int[] backDropRaster = new int[width];
            float backdropAlpha = 1.0f;
            float dstAlpha = 1.0f;
            // A raster with more than three bands is taken to carry alpha in the top byte. With
            // three bands every pixel counts as opaque.
            int srcHasAlpha = src.getNumBands() > 3 ? 1 : 0;
            int dstHasAlpha = dstIn.getNumBands() > 3 ? 1 : 0;

            for( int y = 0; y < height; y++ )
            {
                // Line by line manipulation
                // Get raw source and destination
                src.getDataElements( 0, y, width, 1, srcRaster );
                // getDataElements into an int array relies on the packed int layout that
                // isDirectRgbModel guarantees for source and destination. One row is copied per
                // call.
                dstIn.getDataElements( 0, y, width, 1, dstRaster );
                if( backdropRater != null )
                {
                    backdropRater.getDataElements( 0, y, width, 1, backDropRaster );
                }
                for( int x = 0; x < width; x++ )
                {
                    // Pixel work and manipulation
                    //src
                    int srcByte = srcRaster[x];
                    src2[0] = 0xff & (srcByte >> 16);
                    src2[1] = 0xff & (srcByte >> 8);
                    src2[2] = 0xff & srcByte;
                    // Without a source alpha band, every source pixel counts as fully opaque
                    // (255).
                    src2[3] = srcHasAlpha != 0 ? 0xff & (srcByte >> 24) : 255;
                    // dst
                    int dstByte;
                    // A backdrop replaces the destination only where the source alpha is nonzero.
                    // Where the source is fully transparent, the current destination pixel is
                    // kept, so the backdrop never leaks into untouched areas.
                    if( backdropRater != null && src2[3] != 0 )
                    {
                        dstByte = backDropRaster[x];
                    }
                    else
                    {
                        dstByte = dstRaster[x];
                    }
                    dst2[0] = 0xff & (dstByte >> 16);
                    dst2[1] = 0xff & (dstByte >> 8);
                    dst2[2] = 0xff & dstByte;
                    dst2[3] = dstHasAlpha != 0 ? 0xff & (dstByte >> 24) : 255;

                    // For NORMAL, blendresult becomes the same array as src2 for the rest of this
                    // call. The colour is read before src2 is refilled for the next pixel, and the
                    // mode cannot change during the call, so the sharing is harmless.
                    if( this.composite.getMode() == BlendingMode.NORMAL )
                    {
                        // no need to work 
                        blendresult = src2;
                    }
                    else
                    {
                        // Compose reads only the three colour entries of the blend result. Alpha
                        // written by a blend function never reaches the output, because the output
                        // alpha comes from sAlpha, the global alpha and the destination alpha
                        // below.
                        this.blendFunction.blend( src2, dst2, blendresult );
                    }
                    int sAlpha = src2[3];
                    // The mask only scales the source alpha. A transparent source pixel skips the
                    // lookup because the product would stay 0.
                    if( maskRater != null && sAlpha != 0 )
                    {
                        sAlpha = sAlpha * getMaskAlpha( maskRater, x, y );
                        // (a * m + 127) / 255 is a rounded division by 255. For example, 200 * 128
                        // = 25600, plus 127 gives 25727, and dividing by 255 gives 100.
                        sAlpha = (sAlpha + 127) / 255;
                    }
                    if( globalAlpha * sAlpha * dst2[3] == 65535 )
                    {
                        // no need to mix, is 100% 
                        int a = sAlpha;
                        dstRaster[x] = ((a & 0xFF) << 24) | (blendresult[0] & 0xFF) << 16 | (blendresult[1] & 0xFF) << 8 | blendresult[2] & 0xFF;
                    }
                    else
                    {
                        float srcA = (sAlpha / 255.0f) * globalAlpha;
                        float dstA = dst2[3] / 255.0f;
                        // Partial coverage uses source-over compositing. The blended colour is
                        // weighted by the source alpha, and the destination colour by the
                        // remaining coverage.
                        if( srcA != 1.0f )
                        {
                            // if not 100% , must be threat the ouput alpha
                            int outAlpha = compositeAlpha( srcA, dstA );
                            // Example: srcA 0.5, dstA 1.0, blend 200 and dest 100 give alpha 255
                            // and channel (0.5*200 + 0.5*100) / 1.0 = 150.
                            dstRaster[x] = (outAlpha & 0xFF) << 24
                                | (blendChannel( srcA, dstA, dst2[0], blendresult[0] ) & 0xFF) << 16
                                | (blendChannel( srcA, dstA, dst2[1], blendresult[1] ) & 0xFF) << 8
                                | (blendChannel( srcA, dstA, dst2[2], blendresult[2] ) & 0xFF);
                        }
                        else
                        {
                            // no need to mix, is 100% 
                            int a = Math.round( srcA * 255 );
                            // A fully covering source replaces the pixel with the blend colour at
                            // full alpha, whatever the destination alpha was.
                            dstRaster[x] = (a & 0xFF) << 24
                                | (blendresult[0] & 0xFF) << 16
                                | (blendresult[1] & 0xFF) << 8
                                | (blendresult[2] & 0xFF);
                        }
                    }

                }
                // change Output
                dstOut.setDataElements( 0, y, width, 1, dstRaster );

            }
        }

        /**
         * Resultant blend calculation. <br>
         * According to the alpha sum
         *
         * @param sAlpha source alpha
         * @param dstA destination alpha
         * @param dest dest channel
         * @param blend blend channel
         * @return the mixed channel value
         */
        private int blendChannel( float sAlpha, float dstA, int dest, int blend )
        {
            // Divides by the composite alpha so the returned colour is not premultiplied. The
            // packed ARGB output stores straight colour.
            float outAlpha = sAlpha + (1 - sAlpha) * dstA;
            float outChannel = sAlpha * blend + (1 - sAlpha) * dstA * dest;
            // When both alphas are 0, outAlpha and outChannel are both 0. 1/0 times 0 is NaN in
            // float, and Math.round of NaN returns 0, so the channel comes out as 0.
            return Math.round( (1 / outAlpha) * outChannel );
        }

        private int compositeAlpha( float sAlpha, float dstA )
        {
            // Same source-over alpha as in blendChannel, scaled to 0..255. For example, srcA 0.5
            // and dstA 0.5 give round(255 * 0.75) = 191.
            return Math.round( 255 * (sAlpha + (1 - sAlpha) * dstA) );
        }

        /**
         * Commpute luminosity
         *
         * @param rgb RGB values
         * @return luminosity value
         */
        private static float luminosity( int[] rgb )
        {
            // Weighted luminosity; the weights sum to 1. For example, (255, 0, 0) gives 76.5 and
            // white gives 255.
            return 0.3f * rgb[0] + 0.59f * rgb[1] + 0.11f * rgb[2];
        }

        /**
         * Saturation value
         *
         * @param components int[] components
         * @return value
         */
        private static float saturation( int[] components )
        {
            // Returns the largest channel minus the smallest. For example, (200, 100, 50) gives
            // 150.
            int maxValue = Math.min( components[0], Math.min( components[1], components[2] ) );
            return Math.max( components[0], Math.max( components[1], components[2] ) ) - maxValue;
        }

        /**
         * Clip the color values based on the provided intensity values.
         *
         * @param result the array of color components to be clipped
         */
        private static void clipColor( float[] result )
        {
            // Pulls out-of-range channels toward the weighted luminosity so that luminosity is
            // preserved. Both checks use the min and max taken before either adjustment.
            float intensity = 0.3f * result[0] + 0.59f * result[1] + 0.11f * result[2];
            float minValue = Math.min( result[0], Math.min( result[1], result[2] ) );
            float maxValue = Math.max( result[0], Math.max( result[1], result[2] ) );
            // Scales every channel's distance from the luminosity so the smallest channel lands on
            // 0.
            if( minValue < 0 )
            {
                float div = intensity / (intensity - minValue);
                result[0] = intensity + (result[0] - intensity) * div;
                result[1] = intensity + (result[1] - intensity) * div;
                result[2] = intensity + (result[2] - intensity) * div;
            }
            // Scales the distances so the largest channel lands on 255.
            if( maxValue > 255 )
            {
                float div1 = (255.0f - intensity) / (maxValue - intensity);
                result[0] = intensity + (result[0] - intensity) * div1;
                result[1] = intensity + (result[1] - intensity) * div1;
                result[2] = intensity + (result[2] - intensity) * div1;
            }
        }

        /**
         * Modify the luminosity of a source array based on the provided values.
         *
         * @param source the source array containing the original values
         * @param intensity the new intensity value
         * @param result the array where the modified values will be stored
         */
        private static void setLuminosity( int[] source, float intensity, int[] result )
        {
            float[] computed = new float[3];
            computed[0] = source[0];
            computed[1] = source[1];
            computed[2] = source[2];
            // Shifts all three channels by the same amount, so the luminosity becomes the
            // requested one before clipping. For example, (100, 100, 100) with target 150 gives
            // (150, 150, 150).
            float delta = intensity - BlendContext.luminosity( source );
            computed[0] += delta;
            computed[1] += delta;
            computed[2] += delta;
            BlendContext.clipColor( computed );
            // Rounding can still leave values just outside the byte range, so each channel is
            // clamped to 0..255.
            result[0] = Math.max( 0, Math.min( 255, Math.round( computed[0] ) ) );
            result[1] = Math.max( 0, Math.min( 255, Math.round( computed[1] ) ) );
            result[2] = Math.max( 0, Math.min( 255, Math.round( computed[2] ) ) );
        }

        /**
         * Set the saturation of the RGB components in the source array.
         *
         * @param source The source RGB components.
         * @param saturationValue The saturation value.
         * @param result The result array to store the new RGB components.
         */
        private static void setSaturation( int[] source, float saturationValue, int[] result )
        {
            int componentMin = 0;
            int componentMid = 1;
            int componentMax = 2;
            // Three compare-and-swap steps sort the channel indices into min, mid and max. Ties
            // keep the lower index first. For example, (50, 200, 100) gives min 0, mid 2, max 1.
            if( source[componentMin] > source[componentMid] )
            {
                int tmp = componentMin;
                componentMin = componentMid;
                componentMid = tmp;
            }
            if( source[componentMid] > source[componentMax] )
            {
                int tmp = componentMid;
                componentMid = componentMax;
                componentMax = tmp;
            }
            if( source[componentMin] > source[componentMid] )
            {
                int tmp = componentMin;
                componentMin = componentMid;
                componentMid = tmp;
            }
            float computed[] = new float[3];
            computed[0] = source[0];
            computed[1] = source[1];
            computed[2] = source[2];
            // Keeps the hue by placing max at the new saturation, min at 0 and mid in proportion.
            // For example, (50, 200, 100) with saturation 60 gives mid (100-50)*60/150 = 20, so
            // the result is (0, 60, 20).
            if( computed[componentMax] > computed[componentMin] )
            {
                computed[componentMid] = (((computed[componentMid] - computed[componentMin]) * saturationValue) / (computed[componentMax] - computed[componentMin]));
                computed[componentMax] = saturationValue;
            }
            else
            {
                // saturation value
                computed[componentMid] = 0;
                computed[componentMax] = 0;
            }
            // min value is always 0
            computed[componentMin] = 0;
            result[0] = Math.max( 0, Math.min( 255, Math.round( computed[0] ) ) );
            result[1] = Math.max( 0, Math.min( 255, Math.round( computed[1] ) ) );
            result[2] = Math.max( 0, Math.min( 255, Math.round( computed[2] ) ) );
        }

        /**
         * Gets the blend function based on the specified blending mode.
         *
         * @param mode the blending mode to use
         * @return the blend function implementation for the specified mode
         * @throws IllegalArgumentException if the blending mode is not
         * implemented
         */
        private BlendFunction getBlendFunction( BlendingMode mode )
        {
            // Maps every mode to its per-pixel function. Inputs are 0..255 values in R, G, B, A
            // order. A mode added without a case makes BlendContext construction throw, so
            // createContext fails for it.
            switch( mode )
            {
                // Integer average that rounds down. For example, 200 and 101 give 150.
                case AVERAGE:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] result )
                        {
                            /**
                             * Output RGB Result '[(srcR + dstR) / 2],
                             * [(srcG+dstG)/2], [(srcB+dstB)/2]'<br>
                             * Alpha is fixed and is Alpha'=Alpha+Alpha-Alpha.<br>
                             * Documentation can be represent in this way <br>
                             * current = the pixel that you are working<br>
                             * src = the image, you are aplying the effect<br>
                             * dst = dst = is the dst before you apply the
                             * Alpha effect
                             */
                            result[0] = (src[0] + dst[0]) >> 1;
                            result[1] = (src[1] + dst[1]) >> 1;
                            result[2] = (src[2] + dst[2]) >> 1;
                            result[3] = Math.min( 255, src[3] + dst[3] - (src[3] * dst[3] / 255) );
                        }
                    };
                /**
                 *
                 *
                 * Alpha With TRANSPARENCY = alpha effect in the position src =
                 * source mask dst = desctination image
                 *
                 * **/
                case MULTIPLY:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] result )
                        {
                            /**
                             * Output RGB Result '[(srcR * dstR) / 256],
                             * [(srcG*dstG)/256], [(srcB*dstB)/256]'<br>
                             * Alpha is fixed and is Alpha'=Alpha+Alpha-Alpha.<br>
                             * Documentation can be represent in this way <br>
                             * current = the pixel that you are working<br>
                             * src = the image, you are aplying the effect<br>
                             * dst = dst = is the dst before you apply the
                             * Alpha effect
                             */
                            if( handleTransparency( src, dst, result ) )
                            {
                                return;
                            }
                            // The product is divided by 256 with a shift. For example, 255 with
                            // 255 gives 254, and 128 with 128 gives 64.
                            result[0] = (src[0] * dst[0]) >> 8;
                            result[1] = (src[1] * dst[1]) >> 8;
                            result[2] = (src[2] * dst[2]) >> 8;
                            result[3] = Math.min( 255, src[3] + dst[3] - (src[3] * dst[3] / 255) );
                        }
                    };
                case SCREEN:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] result )
                        {
                            /**
                             * Output RGB Result '[ 255-[(255-srcR) *
                             * (255-dstR)]/256 ]'<br>
                             * Alpha is fixed and is Alpha'=Alpha+Alpha-Alpha.<br>
                             * Documentation can be represent in this way <br>
                             * current = the pixel that you are working<br>
                             * src = the image, you are aplying the effect<br>
                             * dst = dst = is the dst before you apply the
                             * Alpha effect
                             */
                            if( handleTransparency( src, dst, result ) )
                            {
                                return;
                            }
                            // White on either side gives white. All four entries, alpha included,
                            // are set to 255.
                            if( (src[0] == 255 && src[1] == 255 && src[2] == 255) || (dst[0] == 255 && dst[1] == 255 && dst[2] == 255) )
                            {
                                Arrays.fill( result, 255 );
                                return;
                            }
                            // A black source leaves the destination as it is.
                            if( src[0] == 0 && src[1] == 0 && src[2] == 0 )
                            {
                                for( int i = 0; i < result.length; i++ )
                                {
                                    result[i] = dst[i];
                                }
                            }
                            else
                            {
                                // For example, 128 with 128 gives 255 - (127*127 >> 8) = 255 - 63
                                // = 192.
                                result[0] = 255 - (((255 - src[0]) * (255 - dst[0])) >> 8);
                                result[1] = 255 - (((255 - src[1]) * (255 - dst[1])) >> 8);
                                result[2] = 255 - (((255 - src[2]) * (255 - dst[2])) >> 8);
                                result[3] = Math.min( 255, src[3] + dst[3] - src[3] * dst[3] / 255 );
                            }

                        }

                    };
                /**
                 *
                 *
                 * Alpha With TRANSPARENCY = alpha effect in the position src =
                 * source mask dst = desctination image
                 *
                 * **/
                case DARKEN:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] res )
                        {
                            /**
                             * Output RGB Result Resultant = [ MIN(
                             * [SrcR,SrcG,SrcB],[DstR,DstG,DstB] ]<br>
                             * Alpha is fixed and is Alpha'=Alpha+Alpha-Alpha.<br>
                             * Documentation can be represent in this way <br>
                             * current = the pixel that you are working src =
                             * the image, you are aplying the effect dst = dst
                             * = is the dst before you apply the Alpha effect
                             */
                            if( handleTransparency( src, dst, res ) )
                            {
                                return;
                            }
                            res[0] = Math.min( src[0], dst[0] );
                            res[1] = Math.min( src[1], dst[1] );
                            res[2] = Math.min( src[2], dst[2] );
                            res[3] = Math.min( 255, src[3] + dst[3] - src[3] * dst[3] / 255 );
                        }
                    };
                /**
                 *
                 *
                 * Alpha With TRANSPARENCY = alpha effect in the position src =
                 * source mask dst = desctination image
                 *
                 * **/
                case LIGHTEN:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] res )
                        {
                            /**
                             * Output RGB Result Resultant = [ MAX(
                             * [SrcR,SrcG,SrcB],[DstR,DstG,DstB] ]<br>
                             * Alpha is fixed and is Alpha'=Alpha+Alpha-Alpha.<br>
                             * Documentation can be represent in this way <br>
                             * current = the pixel that you are working src =
                             * the image, you are aplying the effect dst = dst
                             * = is the dst before you apply the Alpha effect
                             */
                            if( handleTransparency( src, dst, res ) )
                            {
                                return;
                            }
                            res[0] = Math.max( src[0], dst[0] );
                            res[1] = Math.max( src[1], dst[1] );
                            res[2] = Math.max( src[2], dst[2] );
                            res[3] = Math.min( 255, src[3] + dst[3] - src[3] * dst[3] / 255 );
                        }
                    };
                /**
                 *
                 *
                 * Alpha With TRANSPARENCY = alpha effect in the position src =
                 * source mask dst = desctination image
                 *
                 * **/
                case OVERLAY:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] res )
                        {
                            /**
                             * Output RGB Result a) if the current pixel is
                             * darker than gray it works like the MUTLIPLY
                             * Alpha, if is brighter like SCREEN Alpha. In other
                             * word Resultant = If [ Dst< DST_MIDDLE ?
                             * [(SrcR*DstR),(SrcG*DstG),(SrcB*DstB)] :
                             * [ 255-[(255-SrcR) * (255-DstR)],255-[(255-SrcG) *
                             * (255-DstG)],255-[(255-SrcB) * (255-DstB)] ]<br>
                             * Alpha is fixed and is Alpha'=Alpha+Alpha-Alpha.<br>
                             * Documentation can be represent in this way <br>
                             * current = the pixel that you are working src =
                             * the image, you are aplying the effect dst = dst
                             * = is the dst before you apply the Alpha effect
                             */
                            if( handleTransparency( src, dst, res ) )
                            {
                                return;
                            }
                            // Dark destination channels (< 128) multiply and light ones screen.
                            // The shift by 7 doubles the product before dividing by 256. For
                            // example, dst 64 with src 128 gives 64.
                            res[0] = dst[0] < 128 ? (dst[0] * src[0]) >> 7 : 255 - (((255 - dst[0]) * (255 - src[0])) >> 7);
                            res[1] = dst[1] < 128 ? (dst[1] * src[1]) >> 7 : 255 - (((255 - dst[1]) * (255 - src[1])) >> 7);
                            res[2] = dst[2] < 128 ? (dst[2] * src[2]) >> 7 : 255 - (((255 - dst[2]) * (255 - src[2])) >> 7);
                            res[3] = Math.min( 255, src[3] + dst[3] - src[3] * dst[3] / 255 );
                        }
                    };
                /**
                 *
                 *
                 * Alpha With TRANSPARENCY = alpha effect in the position src =
                 * source mask dst = desctination image
                 *
                 * **/
                case HARD_LIGHT:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] res )
                        {
                            /**
                             * Output RGB Hard light works like the push result.
                             * If the current pixel at source image is darker
                             * than gray, it behaves like multiply, if it
                             * brighter, it behaves like screen<br>
                             * Resultant = If [ src< SRC_MIDDLE ?
                             * [(SrcR*DstR),(SrcG*DstG),(SrcB*DstB)] :
                             * [ 255-[(255-SrcR) * (255-DstR)],255-[(255-SrcG) *
                             * (255-DstG)],255-[(255-SrcB) * (255-DstB)] ]<br>
                             * Alpha is fixed and is Alpha'=Alpha+Alpha-Alpha.<br>
                             * Documentation can be represent in this way <br>
                             * current = the pixel that you are working src =
                             * the image, you are aplying the effect dst = dst
                             * = is the dst before you apply the Alpha effect
                             */
                            if( handleTransparency( src, dst, res ) )
                            {
                                return;
                            }
                            // Same formulas as OVERLAY, but the branch depends on the source
                            // channel instead of the destination.
                            res[0] = src[0] < 128 ? (dst[0] * src[0]) >> 7 : 255 - (((255 - src[0]) * (255 - dst[0])) >> 7);
                            res[1] = src[1] < 128 ? (dst[1] * src[1]) >> 7 : 255 - (((255 - src[1]) * (255 - dst[1])) >> 7);
                            res[2] = src[2] < 128 ? (dst[2] * src[2]) >> 7 : 255 - (((255 - src[2]) * (255 - dst[2])) >> 7);
                            res[3] = Math.min( 255, src[3] + dst[3] - src[3] * dst[3] / 255 );
                        }
                    };
                /**
                 *
                 *
                 * Alpha With TRANSPARENCY = alpha effect in the position src =
                 * source mask dst = desctination image
                 *
                 * **/
                case SOFT_LIGHT:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] res )
                        {
                            /**
                             * Output RGB result<br>
                             * Resultant = [SrcR(1-SrcR)+SrcR - DstR*
                             * (1-DstR)*(1-SrcR)][SrcRG(1-SrcG)+SrcG - DstG*
                             * (1-DstG)*(1-SrcG)][SrcB(1-SrcB)+SrcB - DstB*
                             * (1-DstB)*(1-SrcB)]<br>
                             * The alpha value of the result is not set.<br>
                             * Documentation can be represent in this way <br>
                             * current = the pixel that you are working src =
                             * the image, you are aplying the effect dst = dst
                             * = is the dst before you apply the Alpha effect
                             */
                            if( handleTransparency( src, dst, res ) )
                            {
                                return;
                            }
                            // Mixes a multiply result (s*d/255) toward a screen result, weighted
                            // by the destination channel over 255.
                            int result0 = (src[0] * dst[0]) / 255;
                            int result1 = (src[1] * dst[1]) / 255;
                            int result2 = (src[2] * dst[2]) / 255;
                            res[0] = result0 + dst[0] * (255 - ((255 - dst[0]) * (255 - src[0]) / 255) - result0) / 255;
                            res[1] = result1 + dst[1] * (255 - ((255 - dst[1]) * (255 - src[1]) / 255) - result1) / 255;
                            res[2] = result2 + dst[2] * (255 - ((255 - dst[2]) * (255 - src[2]) / 255) - result2) / 255;

                        }
                    };
                case DIFFERENCE:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] res )
                        {
                            /**
                             * Output RGB Result<br>
                             * Resultant = [ABS(SrcR -DstR)] [ABS(SrcG-
                             * DstG)][ABS(SrcB-DstB)]<br>
                             * Alpha is fixed and is Alpha'=Alpha+Alpha-Alpha.<br>
                             * Documentation can be represent in this way <br>
                             * current = the pixel that you are working src =
                             * the image, you are aplying the effect dst = dst
                             * = is the dst before you apply the Alpha effect
                             */
                            res[0] = Math.abs( dst[0] - src[0] );
                            res[1] = Math.abs( dst[1] - src[1] );
                            res[2] = Math.abs( dst[2] - src[2] );
                            res[3] = Math.min( 255, src[3] + dst[3] - src[3] * dst[3] / 255 );
                        }
                    };
                case NEGATION:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] res )
                        {
                            // For example, 200 with 100 gives 255 - |255 - 300| = 210.
                            res[0] = 255 - Math.abs( 255 - dst[0] - src[0] );
                            res[1] = 255 - Math.abs( 255 - dst[1] - src[1] );
                            res[2] = 255 - Math.abs( 255 - dst[2] - src[2] );
                            res[3] = Math.min( 255, src[3] + dst[3] - src[3] * dst[3] / 255 );
                        }

                    };
                /**
                 *
                 *
                 * Alpha With TRANSPARENCY = alpha effect in the position src =
                 * source mask dst = desctination image
                 *
                 * **/
                case EXCLUSION:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] res )
                        {
                            // Sum minus twice the product over 256. For example, 128 with 128
                            // gives 256 - 128 = 128.
                            res[0] = dst[0] + src[0] - ((dst[0] * src[0]) >> 7);
                            res[1] = dst[1] + src[1] - ((dst[1] * src[1]) >> 7);
                            res[2] = dst[2] + src[2] - ((dst[2] * src[2]) >> 7);
                            res[3] = Math.min( 255, src[3] + dst[3] - src[3] * dst[3] / 255 );
                        }
                    };
                /**
                 *
                 *
                 * Alpha With TRANSPARENCY = alpha effect in the position src =
                 * source mask dst = desctination image
                 *
                 * **/
                case COLOR_DODGE:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] res )
                        {
                            /**
                             * Output RGB: Check for clipping proximity on
                             * center values. Output RGB Result<br>
                             * Resultant = [ (Src == 255) ? 255 : ((Dst << 8 /
                             * [1 - Src]), [ (Src == 255) ? 255 : ((Dst << 8 /
                             * [1 - Src]), [ (Src == 255) ? 255 : ((Dst << 8 /
                             * [1 - Src]) ]<br>
                             * Alpha is fixed and is Alpha'=Alpha+Alpha-Alpha.<br>
                             * Documentation can be represent in this way
                             * current = the pixel that you are working src =
                             * the image, you are aplying the effect dst = dst
                             * = is the dst before you apply the Alpha effect
                             */
                            if( handleTransparency( src, dst, res ) )
                            {
                                return;
                            }
                            // A black destination stays black.
                            if( dst[0] == 0 && dst[1] == 0 && dst[2] == 0 )
                            {
                                for( int i = 0; i < res.length; i++ )
                                {
                                    res[i] = dst[i];
                                }
                            }
                            else
                            {
                                // A white source channel saturates to 255; otherwise dst*256 /
                                // (255-src) is capped at 255. For example, dst 50 with src 55
                                // gives 12800 / 200 = 64.
                                res[0] = src[0] == 255 ? 255 : Math.min( (dst[0] << 8) / (255 - src[0]), 255 );
                                res[1] = src[1] == 255 ? 255 : Math.min( (dst[1] << 8) / (255 - src[1]), 255 );
                                res[2] = src[2] == 255 ? 255 : Math.min( (dst[2] << 8) / (255 - src[2]), 255 );
                                res[3] = Math.min( 255, src[3] + dst[3] - src[3] * dst[3] / 255 );
                            }
                        }
                    };
                /**
                 *
                 *
                 * Alpha With TRANSPARENCY = alpha effect in the position src =
                 * source mask dst = desctination image
                 *
                 * **/
                case INVERSE_COLOR_DODGE:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] res )
                        {
                            /**
                             * Output RGB: Check for clipping proximity on
                             * center values. Output RGB Result<br>
                             * Resultant = [ Dst == 255 ? 255 : ((Src << 8 /
                             * [1-Dst]), Dst == 255 ? 255 : ((Src << 8 /
                             * [1-Dst]), Dst == 255 ? 255 : ((Src << 8 /
                             * [1-Dst]) ]<br>
                             * Alpha is fixed and is Alpha'=Alpha+Alpha-Alpha.<br>
                             * Documentation can be represent in this way
                             * current = the pixel that you are working src =
                             * the image, you are aplying the effect dst = dst
                             * = is the dst before you apply the Alpha effect
                             */
                            res[0] = dst[0] == 255 ? 255 : Math.min( (src[0] << 8) / (255 - dst[0]), 255 );
                            res[1] = dst[1] == 255 ? 255 : Math.min( (src[1] << 8) / (255 - dst[1]), 255 );
                            res[2] = dst[2] == 255 ? 255 : Math.min( (src[2] << 8) / (255 - dst[2]), 255 );
                            res[3] = Math.min( 255, src[3] + dst[3] - (src[3] * dst[3] / 255) );
                        }
                    };
                /**
                 *
                 *
                 * Take into account which action the water color brush has on
                 * the background color
                 *
                 * **/
                case SOFT_DODGE:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] res )
                        {
                            // Each channel switches on d + s. Below 256 it is a half-strength
                            // dodge of dst by src; otherwise it is a burn. In the burn branch d +
                            // s >= 256 forces dst >= 1, so the division is safe. "255 - src[0] <<
                            // 7" shifts the difference, because subtraction binds tighter than the
                            // shift.
                            res[0] = (dst[0] + src[0]) < 256 ? (src[0] == 255 ? 255 : Math.min( 255, (dst[0] << 7) / (255 - src[0]) )) : Math.max( 0, 255 - ((255 - src[0] << 7) / dst[0]) );
                            res[1] = (dst[1] + src[1]) < 256 ? (src[1] == 255 ? 255 : Math.min( 255, (dst[1] << 7) / (255 - src[1]) )) : Math.max( 0, 255 - ((255 - src[1] << 7) / dst[1]) );
                            res[2] = (dst[2] + src[2]) < 256 ? (src[2] == 255 ? 255 : Math.min( 255, (dst[2] << 7) / (255 - src[2]) )) : Math.max( 0, 255 - ((255 - src[2] << 7) / dst[2]) );
                            res[3] = Math.min( 255, src[3] + dst[3] - src[3] * dst[3] / 255 );
                        }
                    };
                /**
                 *
                 *
                 * Darkens the destination depending on the source; a white
                 * destination stays unchanged.
                 *
                 * **/
                case COLOR_BURN:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] res )
                        {
                            if( handleTransparency( src, dst, res ) )
                            {
                                return;
                            }
                            // skip if the images is all "with" (255)
                            if( dst[0] == 255 && dst[1] == 255 && dst[2] == 255 )
                            {
                                for( int i = 0; i < res.length; i++ )
                                {
                                    res[i] = dst[i];
                                }
                            }
                            else
                            {
                                // A black source channel gives 0, which also avoids division by
                                // zero. For example, dst 200 with src 128 gives 255 - (55 << 8) /
                                // 128 = 145.
                                res[0] = src[0] == 0 ? 0 : Math.max( 0, 255 - ((255 - dst[0]) << 8) / src[0] );
                                res[1] = src[1] == 0 ? 0 : Math.max( 0, 255 - ((255 - dst[1]) << 8) / src[1] );
                                res[2] = src[2] == 0 ? 0 : Math.max( 0, 255 - ((255 - dst[2]) << 8) / src[2] );
                                res[3] = Math.min( 255, src[3] + dst[3] - src[3] * dst[3] / 255 );
                            }
                        }
                    };
                /**
                 *
                 *
                 * Alpha With TRANSPARENCY = alpha effect in the position src =
                 * source mask dst = desctination image
                 *
                 * **/
                case INVERSE_COLOR_BURN:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] res )
                        {
                            /**
                             * Output RGB: Check for clipping proximity on
                             * center values. Output RGB Result<br>
                             * Resultant = [ Dst == 0 ? 0 : 255 - ((255 - Src) << 8) /
                             * Dst ] for each channel<br>
                             * Alpha is fixed and is Alpha'=Alpha+Alpha-Alpha.<br>
                             * Documentation can be represent in this way
                             * current = the pixel that you are working src =
                             * the image, you are aplying the effect dst = dst
                             * = is the dst before you apply the Alpha effect
                             */
                            res[0] = dst[0] == 0 ? 0 : Math.max( 0, 255 - ((255 - src[0]) << 8) / dst[0] );
                            res[1] = dst[1] == 0 ? 0 : Math.max( 0, 255 - ((255 - src[1]) << 8) / dst[1] );
                            res[2] = dst[2] == 0 ? 0 : Math.max( 0, 255 - ((255 - src[2]) << 8) / dst[2] );
                            res[3] = Math.min( 255, src[3] + dst[3] - src[3] * dst[3] / 255 );
                        }
                    };
                /**
                 *
                 *
                 * Similar to the color dodge and burn modes, but softer.
                 *
                 * **/
                case SOFT_BURN:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] res )
                        {
                            // Mirror of SOFT_DODGE with src and dst swapped. In the burn branch d
                            // + s >= 256 forces src >= 1, so the division cannot be by zero.
                            res[0] = (dst[0] + src[0]) < 256 ? (dst[0] == 255 ? 255 : Math.min( 255, (src[0] << 7) / (255 - dst[0]) )) : Math.max( 0, 255 - ((255 - dst[0] << 7) / src[0]) );
                            res[1] = (dst[1] + src[1]) < 256 ? (dst[1] == 255 ? 255 : Math.min( 255, (src[1] << 7) / (255 - dst[1]) )) : Math.max( 0, 255 - ((255 - dst[1] << 7) / src[1]) );
                            res[2] = (dst[2] + src[2]) < 256 ? (dst[2] == 255 ? 255 : Math.min( 255, (src[2] << 7) / (255 - dst[2]) )) : Math.max( 0, 255 - ((255 - dst[2] << 7) / src[2]) );
                            res[3] = Math.min( 255, src[3] + dst[3] - src[3] * dst[3] / 255 );
                        }
                    };
                /**
                 *
                 *
                 * Alpha With TRANSPARENCY = alpha effect in the position src =
                 * source mask dst = desctination image
                 *
                 * **/
                case REFLECT:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] res )
                        {
                            /**
                             * Output RGB: Check for clipping proximity on
                             * center values. Output RGB Result<br>
                             * Resultant = [ ((Src==255) ? 255 : ((Dst * Dst /
                             * [1-Src]), [ (Src==255) ? 255 : ((Dst * Dst /
                             * [1-Src]), [ (Src==255) ? 255 : ((Dst * Dst /
                             * [1-Src]) ]<br>
                             * Alpha is fixed and is Alpha'=Alpha+Alpha-Alpha.<br>
                             * Documentation can be represent in this way
                             * current = the pixel that you are working src =
                             * the image, you are aplying the effect dst = dst
                             * = is the dst before you apply the Alpha effect
                             */
                            res[0] = src[0] == 255 ? 255 : Math.min( 255, (dst[0] * dst[0]) / (255 - src[0]) );
                            res[1] = src[1] == 255 ? 255 : Math.min( 255, (dst[1] * dst[1]) / (255 - src[1]) );
                            res[2] = src[2] == 255 ? 255 : Math.min( 255, (dst[2] * dst[2]) / (255 - src[2]) );
                            res[3] = Math.min( 255, src[3] + dst[3] - src[3] * dst[3] / 255 );
                        }
                    };
                /**
                 *
                 *
                 * Alpha With TRANSPARENCY = alpha effect in the position src =
                 * source mask dst = desctination image
                 *
                 * **/
                case GLOW:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] res )
                        {
                            /**
                             * Output RGB: Check for clipping proximity on
                             * center values. Output RGB Result<br>
                             * Resultant = [ ((Dst==255) ? 255 : ((Src * Src /
                             * [1-Dst]), [ (Dst==255) ? 255 : ((Src * Src /
                             * [1-Dst]), [ (Dst==255) ? 255 : ((Src * Src /
                             * [1-Dst]) ]<br>
                             * Alpha is fixed and is Alpha'=Alpha+Alpha-Alpha.<br>
                             * Documentation can be represent in this way
                             * current = the pixel that you are working src =
                             * the image, you are aplying the effect dst = dst
                             * = is the dst before you apply the Alpha effect
                             */
                            res[0] = dst[0] == 255 ? 255 : Math.min( 255, (src[0] * src[0]) / (255 - dst[0]) );
                            res[1] = dst[1] == 255 ? 255 : Math.min( 255, (src[1] * src[1]) / (255 - dst[1]) );
                            res[2] = dst[2] == 255 ? 255 : Math.min( 255, (src[2] * src[2]) / (255 - dst[2]) );
                            res[3] = Math.min( 255, src[3] + dst[3] - src[3] * dst[3] / 255 );
                        }
                    };
                /**
                 *
                 *
                 * Alpha With TRANSPARENCY = alpha effect in the position src =
                 * source mask dst = desctination image
                 *
                 * **/
                case FREEZE:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] res )
                        {
                            /**
                             * Output RGB: Check for clipping proximity on
                             * center values. Output RGB Result<br>
                             * Resultant = [ (Src==0) ? 0 : (255 - ((255 -Dst) *
                             * (255-Dst)) / Src) ] for each channel<br>
                             * Alpha is fixed and is Alpha'=Alpha+Alpha-Alpha.<br>
                             * Documentation can be represent in this way
                             * current = the pixel that you are working src =
                             * the image, you are aplying the effect dst = dst
                             * = is the dst before you apply the Alpha effect
                             */
                            res[0] = src[0] == 0 ? 0 : Math.max( 0, 255 - ((255 - dst[0]) * (255 - dst[0])) / src[0] );
                            res[1] = src[1] == 0 ? 0 : Math.max( 0, 255 - ((255 - dst[1]) * (255 - dst[1])) / src[1] );
                            res[2] = src[2] == 0 ? 0 : Math.max( 0, 255 - ((255 - dst[2]) * (255 - dst[2])) / src[2] );
                            res[3] = Math.min( 255, src[3] + dst[3] - src[3] * dst[3] / 255 );
                        }
                    };
                /**
                 *
                 *
                 * Alpha With TRANSPARENCY = alpha effect in the position src =
                 * source mask dst = desctination image
                 *
                 * **/
                case HEAT:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] res )
                        {
                            /**
                             * Output RGB: Check for clipping proximity on
                             * center values. Output RGB Result<br>
                             * Resultant = [ (Dst==0) ? 0 : (255 - ((255 -Src) *
                             * (255-Src)) / Dst) ] for each channel<br>
                             * Alpha is fixed and is Alpha'=Alpha+Alpha-Alpha.<br>
                             * Documentation can be represent in this way
                             * current = the pixel that you are working src =
                             * the image, you are aplying the effect dst = dst
                             * = is the dst before you apply the Alpha effect
                             */
                            res[0] = dst[0] == 0 ? 0 : Math.max( 0, 255 - ((255 - src[0]) * (255 - src[0])) / dst[0] );
                            res[1] = dst[1] == 0 ? 0 : Math.max( 0, 255 - ((255 - src[1]) * (255 - src[1])) / dst[1] );
                            res[2] = dst[2] == 0 ? 0 : Math.max( 0, 255 - ((255 - src[2]) * (255 - src[2])) / dst[2] );
                            res[3] = Math.min( 255, src[3] + dst[3] - src[3] * dst[3] / 255 );
                        }
                    };
                /**
                 *
                 *
                 * Alpha With TRANSPARENCY = alpha effect in the position src =
                 * source mask dst = desctination image
                 *
                 * **/
                case ADD:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] res )
                        {
                            /**
                             * Output RGB Result<br>
                             * Resultant = [ MIN(255, Src + Dst) ] for each
                             * channel, alpha included<br>
                             * Documentation can be represent in this way
                             * current = the pixel that you are working src =
                             * the image, you are aplying the effect dst = dst
                             * = is the dst before you apply the Alpha effect
                             */
                            res[0] = Math.min( 255, src[0] + dst[0] );
                            res[1] = Math.min( 255, src[1] + dst[1] );
                            res[2] = Math.min( 255, src[2] + dst[2] );
                            res[3] = Math.min( 255, src[3] + dst[3] );
                        }
                    };
                /**
                 *
                 *
                 * Alpha With TRANSPARENCY = alpha effect in the position src =
                 * source mask dst = desctination image
                 *
                 * **/
                case SUBTRACT:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] res )
                        {
                            /**
                             * Output RGB Result<br>
                             * Resultant = [ MAX(0, Src + Dst - 256) ] for each
                             * channel<br>
                             * Alpha is fixed and is Alpha'=Alpha+Alpha-Alpha.<br>
                             * Documentation can be represent in this way
                             * current = the pixel that you are working src =
                             * the image, you are aplying the effect dst = dst
                             * = is the dst before you apply the Alpha effect
                             */
                            res[0] = Math.max( 0, (src[0] + dst[0]) - 256 );
                            res[1] = Math.max( 0, (src[1] + dst[1]) - 256 );
                            res[2] = Math.max( 0, (src[2] + dst[2]) - 256 );
                            res[3] = Math.min( 255, src[3] + dst[3] - src[3] * dst[3] / 255 );
                        }
                    };
                /**
                 *
                 *
                 * Alpha With TRANSPARENCY = alpha effect in the position src =
                 * source mask dst = desctination image
                 *
                 * **/
                case STAMP:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] res )
                        {
                            /**
                             * Output RGB Result<br>
                             * Resultant = [ Maximum(0, Minimum(255,
                             * Destination + 2* Src - 256)) ] for each
                             * channel<br>
                             * Alpha is fixed and is Alpha'=Alpha+Alpha-Alpha.<br>
                             * Documentation can be represent in this way
                             * current = the pixel that you are working src =
                             * the image, you are aplying the effect dst = dst
                             * = is the dst before you apply the Alpha effect
                             */
                            res[0] = Math.max( 0, Math.min( 255, dst[0] + 2 * src[0] - 256 ) );
                            res[1] = Math.max( 0, Math.min( 255, dst[1] + 2 * src[1] - 256 ) );
                            res[2] = Math.max( 0, Math.min( 255, dst[2] + 2 * src[2] - 256 ) );
                            res[3] = Math.min( 255, src[3] + dst[3] - src[3] * dst[3] / 255 );
                        }
                    };
                /**
                 *
                 *
                 * Alpha With TRANSPARENCY = alpha effect in the position src =
                 * source mask dst = desctination image
                 *
                 * **/
                case RED:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] res )
                        {
                            /**
                             * Output RGB Result<br>
                             * Resultant = RGB = [ SrcR | DstG | DstB]<br>
                             * Alpha is Alpha'=Alpha+Alpha-Alpha.<br>
                             * Documentation can be represent in this way
                             * current = the pixel that you are working src =
                             * the image, you are aplying the effect dst = dst
                             * = is the dst before you apply the Alpha effect
                             */
                            res[0] = src[0];
                            res[1] = dst[1];
                            res[2] = dst[2];
                            res[3] = Math.min( 255, src[3] + dst[3] - src[3] * dst[3] / 255 );
                        }
                    };
                /**
                 *
                 *
                 * Alpha With TRANSPARENCY = alpha effect in the position src =
                 * source mask dst = desctination image
                 *
                 * **/
                case GREEN:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] res )
                        {
                            /**
                             * Output RGB Result<br>
                             * Resultant = RGB = [ DstR | SrcG | DstB]<br>
                             * Alpha is Alpha'=Alpha+Alpha-Alpha.<br>
                             * Documentation can be represent in this way
                             * current = the pixel that you are working src =
                             * the image, you are aplying the effect dst = dst
                             * = is the dst before you apply the Alpha effect
                             */
                            res[0] = dst[0];
                            res[1] = src[1];
                            res[2] = dst[2];
                            res[3] = Math.min( 255, src[3] + dst[3] - src[3] * dst[3] / 255 );
                        }
                    };
                /**
                 *
                 *
                 * Alpha With TRANSPARENCY = alpha effect in the position src =
                 * source mask dst = desctination image
                 *
                 * **/
                case BLUE:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] res )
                        {
                            /**
                             * Output RGB Result<br>
                             * Resultant = RGB = [ DstR | DstG | SrcB]<br>
                             * Alpha is Alpha'=Alpha+Alpha-Alpha.<br>
                             * Documentation can be represent in this way
                             * current = the pixel that you are working src =
                             * the image, you are aplying the effect dst = dst
                             * = is the dst before you apply the Alpha effect
                             */
                            res[0] = dst[0];
                            res[1] = dst[1];
                            res[2] = src[2];
                            res[3] = Math.min( 255, src[3] + dst[3] - src[3] * dst[3] / 255 );
                        }
                    };
                /**
                 *
                 *
                 * Alpha With TRANSPARENCY = alpha effect in the position src =
                 * source mask dst = desctination image
                 *
                 * **/
                case HUE:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] res )
                        {
                            /**
                             *
                             * Output RGB Result<br>
                             * Resultant = [ RGB(SrcR| SrcG | SrcB) set
                             * Saturation[DST] + Luminosity[DST]]<br>
                             * Alpha is Alpha'=Alpha+Alpha-Alpha.<br>
                             * Documentation can be represent in this way
                             * current = the pixel that you are working src =
                             * the image, you are aplying the effect dst = dst
                             * = is the dst before you apply the Alpha effect
                             */
                            if( handleTransparency( src, dst, res ) )
                            {
                                return;
                            }
                            // Takes the saturation from the destination and applies it to the
                            // source colour. Then it forces the destination luminosity, so only
                            // the source hue survives.
                            float sat = saturation( dst );
                            int time[] = new int[4];
                            setSaturation( src, sat, time );
                            setLuminosity( time, luminosity( dst ), res );
                            res[3] = Math.min( 255, src[3] + dst[3] - src[3] * dst[3] / 255 );
                        }
                    };
                case SATURATION:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] res )
                        {
                            /**
                             * Output RGB Result<br>
                             * Resultant = [ RGB(DstR| DstG | DstB) set
                             * Saturation[SRC] + Luminosity[DST]]<br>
                             * Alpha is Alpha'=Alpha+Alpha-Alpha.<br>
                             * Documentation can be represent in this way
                             * current = the pixel that you are working src =
                             * the image, you are aplying the effect dst = dst
                             * = is the dst before you apply the Alpha effect
                             */
                            if( handleTransparency( src, dst, res ) )
                            {
                                return;
                            }
                            // Takes the saturation from the source and applies it to the
                            // destination colour, keeping the destination luminosity.
                            float sat = saturation( src );
                            // create an array for computing
                            int[] destPixel = new int[4];
                            setSaturation( dst, sat, destPixel );
                            setLuminosity( destPixel, luminosity( dst ), res );
                            res[3] = Math.min( 255, src[3] + dst[3] - src[3] * dst[3] / 255 );
                        }
                    };
                /**
                 *
                 *
                 * Alpha With TRANSPARENCY = alpha effect in the position src =
                 * source mask dst = desctination image
                 *
                 * **/
                case COLOR:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] res )
                        {
                            /**
                             * Output RGB Result<br>
                             * Resultant = [ HSL = (RGB(SrcR| SrcG | SrcB) set
                             * Luminosity[DST])]<br>
                             * Alpha is Alpha'=Alpha+Alpha-Alpha.<br>
                             * Documentation can be represent in this way
                             * current = the pixel that you are working src =
                             * the image, you are aplying the effect dst = dst
                             * = is the dst before you apply the Alpha effect
                             */
                            if( handleTransparency( src, dst, res ) )
                            {
                                return;
                            }
                            // Keeps the source hue and saturation and takes the luminosity from
                            // the destination.
                            setLuminosity( src, luminosity( dst ), res );
                            res[3] = Math.min( 255, src[3] + dst[3] - src[3] * dst[3] / 255 );
                        }
                    };
                /**
                 *
                 *
                 * Alpha With TRANSPARENCY = alpha effect in the position src =
                 * source mask dst = desctination image
                 *
                 * **/
                case LUMINOSITY:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] res )
                        {
                            /**
                             * Output RGB Result<br>
                             * Resultant = [ HSL = (RGB(DstR| DstG | DstB) set
                             * Luminosity[SRC])]<br>
                             * Alpha is Alpha'=Alpha+Alpha-Alpha.<br>
                             * Documentation can be represent in this way
                             * current = the pixel that you are working src =
                             * the image, you are aplying the effect dst = dst
                             * = is the dst before you apply the Alpha effect
                             */
                            if( handleTransparency( src, dst, res ) )
                            {
                                return;
                            }
                            // Keeps the destination hue and saturation and takes the luminosity
                            // from the source.
                            setLuminosity( dst, luminosity( src ), res );
                            res[3] = Math.min( 255, src[3] + dst[3] - src[3] * dst[3] / 255 );
                        }
                    };
                /**
                 *
                 *
                 * Alpha With TRANSPARENCY = alpha effect in the position src =
                 * source mask dst = desctination image= result image
                 *
                 * **/
                case NORMAL:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] res )
                        {
                            /**
                             * RGB Result<br>
                             * Resultant = [ RGB(SrcR| SrcG | SrcB)]<br>
                             * Alpha is the source alpha.<br>
                             * Documentation can be represent in this way
                             * current = the pixel that you are working src =
                             * the image, you are aplying the effect dst = dst
                             * = is the dst before you apply the Alpha effect
                             */
                            res[0] = src[0];
                            res[1] = src[1];
                            res[2] = src[2];
                            res[3] = src[3];
                        }
                    };
                /**
                 *
                 *
                 * Alpha With TRANSPARENCY = alpha effect in the position src =
                 * source mask dst = desctination image
                 *
                 *
                 * **/
                case ADDALPHA:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] result )
                        {
                            /**
                             * Output RGB Result<br>
                             * Resultant = [ RGB(DstR| DstG | DstB)]<br>
                             * Alpha is the source alpha.<br>
                             * Documentation can be represent in this way
                             * current = the pixel that you are working src =
                             * the image, you are aplying the effect dst = dst
                             * = is the dst before you apply the Alpha effect
                             */
                            result[0] = Math.min( 255, dst[0] );
                            result[1] = Math.min( 255, dst[1] );
                            result[2] = Math.min( 255, dst[2] );
                            result[3] = Math.min( 255, src[3] );
                        }
                    };
                /**
                 *
                 *
                 * Alpha With TRANSPARENCY = alpha effect in the position src =
                 * source mask dst = desctination image
                 *
                 * **/
                case WITHOUTALPHA:
                    return new BlendFunction()
                    {
                        @Override
                        public void blend( int[] src, int[] dst, int[] result )
                        {
                            /**
                             * Output RGB Result<br>
                             * Resultant = RGB = [ SrcR | SrcG | SrcB]<br>
                             * Alpha is the source alpha.<br>
                             * Documentation can be represent in this way
                             * current = the pixel that you are working src =
                             * the image, you are aplying the effect dst = dst
                             * = is the dst before you apply the Alpha effect
                             */
                            result[0] = Math.min( 255, src[0] );
                            result[1] = Math.min( 255, src[1] );
                            result[2] = Math.min( 255, src[2] );
                            result[3] = Math.min( 255, src[3] );
                        }
                    };
                default:
                    // Reached only by a BlendingMode constant that has no case above.
                    throw new IllegalArgumentException( "Blender not implemented for " + mode.name() );
            }
        }

        /**
         * Shared guard for modes that call it. A fully transparent destination yields the source
         * pixel, and a fully transparent source yields the destination pixel. Returns true when
         * the caller must not blend.
         */
        private boolean handleTransparency( int[] src, int[] dst, int[] result )
        {
            if( dst[3] == 0 )
            {
                // as bottom is filled as no alpha, use the original color
                result[0] = src[0];
                result[1] = src[1];
                result[2] = src[2];
                result[3] = src[3];
                return true;
            }
            else if( src[3] == 0 )
            {
                // are filled so set the dst to the result
                result[0] = dst[0];
                result[1] = dst[1];
                result[2] = dst[2];
                result[3] = dst[3];
                return true;
            }
            return false;
        }
    }

    /**
     * Writes the blended R, G, B and A into the third array. Compose passes a result array
     * distinct from both inputs.
     */
    private interface BlendFunction
    {

        void blend( int[] src, int[] dst, int[] dstOut );
    }

    @Override
    public String toString()
    {
        // The backdrop field is read directly, so printing never runs a pending provider.
        return "BlendComposite{" +
            "alpha=" + this.alpha +
            ", mode=" + this.mode +
            ", mask=" + describeImage( getMask() ) +
            ", backdrop=" + describeImage( this.backdrop ) +
            '}';
    }

    private @Nonnull String describeImage( @Nullable BufferedImage img )
    {
        if( img == null )
        {
            return "<none>";
        }
        StringBuilder result = new StringBuilder( "width:" );
        result.append( img.getWidth() ).append( "px" ).append( ", height:" ).append( img.getHeight() ).append( "px" );
        // Cached images also show their persistence key.
        if( img instanceof SerializableImage )
        {
            PersistenceKey key = ((SerializableImage)img).getPersistenceKey();
            result.append( ", key:" ).append( key );
        }
        return result.toString();
    }
}
