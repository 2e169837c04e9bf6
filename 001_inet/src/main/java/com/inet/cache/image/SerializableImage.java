package com.inet.cache.image;

import com.inet.cache.InetSerializable;
import com.inet.cache.MemorySize;
import com.inet.cache.PersistenceKey;
import com.inet.classloader.ObjectStreams;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.ImageCapabilities;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.TileObserver;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.swing.JPanel;

/**
 * This class represents a Image for the cache system.
 * <br>
 * When creating this image with an Image without raw data the serialization will happen either as raster and
 * color model or with an ImageIO writer as PNG or JPG. If no writer can be found then an IllegalStateException
 * will be thrown.
 */
public class SerializableImage extends SinglePixelImage
    implements InetSerializable<SerializableImage, ImageSerializer>, MemorySize, Serializable
{
    /**
     * The image serializer
     */
    private static final ImageSerializer serializer = new ImageSerializer();

    /**
     * Component that the MediaTracker in getImage() is bound to; nothing is ever drawn on it.
     */
    private final static JPanel observerPanel = new JPanel();

    /**
     * Not written by default serialization; writeObject and readObject store it by hand as raster
     * and color model.
     */
    private transient Image image;

    /**
     * Encoded bytes. Once set they are served as they are and written in place of the raster.
     */
    private transient byte[] rawData;

    /**
     * Memory estimate from getSizeInMemory(). 0 means "not computed yet", so every change of image
     * or rawData resets it to 0.
     */
    private transient int cachedSize;

    private transient boolean needsConversion = false;

    private PersistenceKey persistenceKey;

    /**
     * -1 means no type is known. readObject sets it from a negative marker in the stream, and
     * getBufferedImage() then uses it as the target type.
     */
    private int imageType = -1;

    /**
     * Written by hand after the image data. An empty string in the stream stands for null.
     */
    private transient String originalFormat;

    /**
     * Creates a new immutable image from the given image. Note that this may not work with images derived from
     * calls like Graphics.create() or Image.getSubimage(). Otherwise, in case of errors the image will shown as
     * white.
     *
     * @param image the image for which to create an immutable image instance
     * @param rawData raw image data, can be null if image is provided
     * @throws IllegalArgumentException if image is a SerializableImage or both image and rawData are null
     * @see {@code getPaintableInstance} to get an instance where drawings with the Graphics2D are allowed.
     */
    public SerializableImage( Image image, byte[] rawData ) throws IllegalArgumentException
    {
        this( image, rawData, null );
    }

    /**
     * Creates a new immutable image from the given image. Note that this may not work with images derived from
     * calls like Graphics.create() or Image.getSubimage(). Otherwise, in case of errors the image will shown as
     * white.
     *
     * @param image the image for which to create an immutable image instance
     * @param rawData raw image data, can be null if image is provided
     * @throws IllegalArgumentException if image is a SerializableImage or both image and rawData are null
     * @see {@code getPaintableInstance} to get an instance where drawings with the Graphics2D are allowed.
     */
    public SerializableImage( Image image, byte[] rawData, @Nullable String originalFormat ) throws IllegalArgumentException
    {
        // A SerializableImage is itself an Image, so it must be rejected here to keep wrappers
        // from nesting.
        if( image instanceof SerializableImage )
        {
            throw new IllegalArgumentException( "Do not cascadate SerializableImage" );
        }
        // An empty byte array counts as missing, just like null.
        if( image == null && (rawData == null || rawData.length == 0) )
        {
            throw new IllegalArgumentException( "image or rawData must not be null." );
        }
        this.image = image;
        this.rawData = rawData;
        this.originalFormat = originalFormat;
        // True only when there are no raw bytes and the image cannot be stored as raster and color
        // model. It stays false once raw data exists.
        needsConversion = rawData == null && !isRawSerializable( image );
    }

    /**
     * Internal constructor
     *
     * @param image the image, can be null
     * @param rawData the raw data, can be null
     * @param persistenceKey the persistence key
     */
    SerializableImage( Image image, byte[] rawData, PersistenceKey persistenceKey, @Nullable String originalFormat )
    {
        // Skips the argument checks and leaves needsConversion false. Callers must supply an image
        // or raw data themselves.
        this.image = image;
        this.rawData = rawData;
        this.persistenceKey = persistenceKey;
        this.originalFormat = originalFormat;
    }

    /**
     * Returns an instance where drawings with the Graphics2D are allowed. If an instance with conversation is needed
     * then a new instance is created to be thread safe. Otherwise this instance is returned.
     *
     * @return a new or this instance.
     */
    public SerializableImage getPaintableInstance()
    {
        // The copy is built with the internal constructor, so its needsConversion is false. This
        // instance keeps its own flag.
        return needsConversion ? new SerializableImage( image, rawData, persistenceKey, originalFormat ) : this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        if( image != null )
        {
            return "Image(" + image.getWidth( null ) + "x" + image.getHeight( null ) + ")";
        }
        return (image != null ? image.toString() : "No image") + " | " + (rawData != null ? "Has data" : "No raw data");
    }

    /**
     * Every RenderedImage and BufferedImage method below goes through getBufferedImage(). The
     * first call may decode the raw data or convert the held image and replace the field.
     */
    @Override
    public void addTileObserver( TileObserver to )
    {
        getBufferedImage().addTileObserver( to );
    }

    @Override
    public void coerceData( boolean isAlphaPremultiplied )
    {
        getBufferedImage().coerceData( isAlphaPremultiplied );
    }

    @Override
    public WritableRaster copyData( WritableRaster outRaster )
    {
        return getBufferedImage().copyData( outRaster );
    }

    @Override
    public Graphics2D createGraphics()
    {
        return getBufferedImage().createGraphics();
    }

    @Override
    public WritableRaster getAlphaRaster()
    {
        return getBufferedImage().getAlphaRaster();
    }

    @Override
    public ColorModel getColorModel()
    {
        return getBufferedImage().getColorModel();
    }

    @Override
    public Raster getData()
    {
        return getBufferedImage().getData();
    }

    @Override
    public Raster getData( Rectangle rect )
    {
        return getBufferedImage().getData( rect );
    }

    @Override
    public int getHeight()
    {
        return getBufferedImage().getHeight();
    }

    @Override
    public int getMinTileX()
    {
        return getBufferedImage().getMinTileX();
    }

    @Override
    public int getMinTileY()
    {
        return getBufferedImage().getMinTileY();
    }

    @Override
    public int getMinX()
    {
        return getBufferedImage().getMinX();
    }

    @Override
    public int getMinY()
    {
        return getBufferedImage().getMinY();
    }

    @Override
    public int getNumXTiles()
    {
        return getBufferedImage().getNumXTiles();
    }

    @Override
    public int getNumYTiles()
    {
        return getBufferedImage().getNumYTiles();
    }

    @Override
    public Object getProperty( String name )
    {
        return getBufferedImage().getProperty( name );
    }

    @Override
    public String[] getPropertyNames()
    {
        return getBufferedImage().getPropertyNames();
    }

    @Override
    public int[] getRGB( int startX, int startY, int w, int h, int[] rgbArray, int offset, int scansize )
    {
        return getBufferedImage().getRGB( startX, startY, w, h, rgbArray, offset, scansize );
    }

    @Override
    public int getRGB( int x, int y )
    {
        return getBufferedImage().getRGB( x, y );
    }

    @Override
    public WritableRaster getRaster()
    {
        return getBufferedImage().getRaster();
    }

    @Override
    public SampleModel getSampleModel()
    {
        return getBufferedImage().getSampleModel();
    }

    @Override
    public Vector<RenderedImage> getSources()
    {
        return getBufferedImage().getSources();
    }

    @Override
    public BufferedImage getSubimage( int x, int y, int w, int h )
    {
        return getBufferedImage().getSubimage( x, y, w, h );
    }

    @Override
    public Raster getTile( int tileX, int tileY )
    {
        return getBufferedImage().getTile( tileX, tileY );
    }

    @Override
    public int getTileGridXOffset()
    {
        return getBufferedImage().getTileGridXOffset();
    }

    @Override
    public int getTileGridYOffset()
    {
        return getBufferedImage().getTileGridYOffset();
    }

    @Override
    public int getTileHeight()
    {
        return getBufferedImage().getTileHeight();
    }

    @Override
    public int getTileWidth()
    {
        return getBufferedImage().getTileWidth();
    }

    @Override
    public int getTransparency()
    {
        return getBufferedImage().getTransparency();
    }

    @Override
    public int getType()
    {
        return getBufferedImage().getType();
    }

    @Override
    public int getWidth()
    {
        return getBufferedImage().getWidth();
    }

    @Override
    public WritableRaster getWritableTile( int tileX, int tileY )
    {
        return getBufferedImage().getWritableTile( tileX, tileY );
    }

    @Override
    public Point[] getWritableTileIndices()
    {
        return getBufferedImage().getWritableTileIndices();
    }

    @Override
    public boolean hasTileWriters()
    {
        return getBufferedImage().hasTileWriters();
    }

    @Override
    public boolean isAlphaPremultiplied()
    {
        return getBufferedImage().isAlphaPremultiplied();
    }

    @Override
    public boolean isTileWritable( int tileX, int tileY )
    {
        return getBufferedImage().isTileWritable( tileX, tileY );
    }

    @Override
    public void releaseWritableTile( int tileX, int tileY )
    {
        getBufferedImage().releaseWritableTile( tileX, tileY );
    }

    @Override
    public void removeTileObserver( TileObserver to )
    {
        getBufferedImage().removeTileObserver( to );
    }

    @Override
    public void setData( Raster r )
    {
        getBufferedImage().setData( r );
    }

    @Override
    public void setRGB( int startX, int startY, int w, int h, int[] rgbArray, int offset, int scansize )
    {
        getBufferedImage().setRGB( startX, startY, w, h, rgbArray, offset, scansize );
    }

    @Override
    public synchronized void setRGB( int x, int y, int rgb )
    {
        getBufferedImage().setRGB( x, y, rgb );
    }

    @Override
    public void flush()
    {
        getBufferedImage().flush();
    }

    @Override
    public float getAccelerationPriority()
    {
        return getBufferedImage().getAccelerationPriority();
    }

    @Override
    public ImageCapabilities getCapabilities( GraphicsConfiguration gc )
    {
        return getBufferedImage().getCapabilities( gc );
    }

    @Override
    public Image getScaledInstance( int width, int height, int hints )
    {
        return getBufferedImage().getScaledInstance( width, height, hints );
    }

    @Override
    public void setAccelerationPriority( float priority )
    {
        getBufferedImage().setAccelerationPriority( priority );
    }

    /**
     * Make sure there is a buffered image stored
     */
    private void ensureBufferedImage()
    {
        // The local copy keeps the source image, because getWidth() and getHeight() below go
        // through getBufferedImage(). That call may already have replaced this.image with a
        // converted BufferedImage.
        Image image = this.image;
        // There is nothing to convert when there is no image, when the raw bytes will be written
        // instead, or when the raster form can be written as it is.
        if(image == null || rawData != null || isRawSerializable( image ))
        {
            return;
        }

        // An opaque BufferedImage is copied into 3-byte BGR. Every other image gets ARGB so that
        // any alpha survives.
        int imageType = BufferedImage.TYPE_INT_ARGB;
        if( image instanceof BufferedImage && !((BufferedImage)image).getColorModel().hasAlpha() )
        {
            imageType = BufferedImage.TYPE_3BYTE_BGR;
        }

        BufferedImage newImage = new BufferedImage( getWidth(), getHeight(), imageType );
        if( image instanceof BufferedImage )
        {
            // Copying through getRGB/setRGB converts each pixel to the target type, whatever the
            // source raster layout is.
            copyPixels( (BufferedImage)image, newImage );
        }
        else
        {
            Graphics g = newImage.getGraphics();
            g.drawImage( image, 0, 0, null );
            g.dispose();
        }

        // The image is now raster-serializable, so later calls return early. The size estimate has
        // to be recomputed.
        this.needsConversion = false;
        this.image = newImage;
        cachedSize = 0;
    }

    /**
     * Stream layout after the default fields: a boolean (true = raster form, false = raw bytes),
     * then the form's own data, then the original format as UTF. readObject and
     * SerializableImagePre22.readObject depend on this exact order.
     */
    private void writeObject( ObjectOutputStream stream ) throws java.io.IOException
    {
        stream.defaultWriteObject();
        if( rawData == null )
        {
            ensureBufferedImage();
            // The cast holds because ensureBufferedImage() either found a raster-serializable
            // BufferedImage or put one in place.
            BufferedImage image = (BufferedImage)this.image;
            stream.writeBoolean( true );

            //Determine if zip should be used to compress the content. To much overhead may be produced on already compressed images
            // so we apply this only to very large images. 1MP or larger
            boolean encrypt = image.getWidth() * image.getHeight() > 1000000;

            // This flag tells the reader whether a zip stream follows. Example: 1000x1000 is
            // exactly 1,000,000 pixels and is written plainly, while 1001x1000 is zipped.
            stream.writeBoolean( encrypt );

            if( encrypt )
            {
                // There are two entries, "raster" and then "colormodel". The reader moves between
                // them with getNextEntry() in the same order.
                ZipOutputStream zos = new ZipOutputStream( stream, StandardCharsets.UTF_8 );
                zos.putNextEntry( new ZipEntry( "raster" ) );

                // One object stream is shared by both entries. It is flushed before each
                // closeEntry() so that its buffered bytes land in the entry they belong to.
                ObjectOutputStream oos = new ObjectOutputStream( zos );
                RasterSerializer.writeRaster( image.getRaster(), oos );
                oos.flush();

                zos.closeEntry();
                zos.putNextEntry( new ZipEntry( "colormodel" ) );

                ColorModelSerializer.writeColorModel( image.getColorModel(), oos );
                oos.flush();

                zos.closeEntry();
            }
            else
            {
                RasterSerializer.writeRaster( image.getRaster(), stream );
                ColorModelSerializer.writeColorModel( image.getColorModel(), stream );
            }
        }
        else
        {
            // In raw form, the optional negative type marker, the length and the bytes follow.
            stream.writeBoolean( false );
            getRawData();

            // add the type of the image
            if( image instanceof BufferedImage )
            {
                if( ((BufferedImage)image).getColorModel().hasAlpha() )
                {
                    stream.writeInt( -BufferedImage.TYPE_INT_ARGB );
                }
                else
                {
                    int imageTypeLocal = 0;
                    // An opaque image with 4 components is still marked ARGB. One component (gray)
                    // and all other counts are marked RGB.
                    switch( ((BufferedImage)image).getColorModel().getNumComponents() )
                    {
                        case 1:
                            imageTypeLocal = BufferedImage.TYPE_INT_RGB;
                            break;
                        case 4:
                            imageTypeLocal = BufferedImage.TYPE_INT_ARGB;
                            break;
                        default:
                            imageTypeLocal = BufferedImage.TYPE_INT_RGB;
                    }
                    stream.writeInt( -imageTypeLocal );
                }
            }
            stream.writeInt( rawData.length );
            stream.write( rawData );
        }
        // Write the format
        stream.writeUTF( originalFormat != null ? originalFormat : "" );
    }

    private boolean isRawSerializable( Image image )
    {
        // True only for a BufferedImage whose raster and color model can both be written by the
        // custom serializers.
        return image instanceof BufferedImage && RasterSerializer.isSupportedRaster( ((BufferedImage)image).getRaster() )
            && ColorModelSerializer.isSerializable( ((BufferedImage)image).getColorModel() );
    }

    private static void copyPixels( BufferedImage source, BufferedImage target )
    {
        int w = source.getWidth();
        int h = source.getHeight();
        // Only one row buffer of width ints is used, so memory stays proportional to the width
        // rather than the pixel count.
        int[] buf = new int[w];

        for( int y = 0; y < h; y++ )
        {
            source.getRGB( 0, y, w, 1, buf, 0, w );
            target.setRGB( 0, y, w, 1, buf, 0, w );
        }
    }

    private void readObject( ObjectInputStream stream ) throws java.io.IOException, ClassNotFoundException
    {
        stream.defaultReadObject();
        // Mirrors writeObject: first the form flag, then the zip flag or the raw length.
        boolean bufferedImage = stream.readBoolean();
        InputStream formatStream = stream;
        if( bufferedImage )
        {
            ColorModel colorModel;
            WritableRaster raster;
            boolean gzip = stream.readBoolean();

            if( gzip )
            {
                // The zip stream reads ahead of its data, so the format is read from its buffer,
                // which it takes from the outer stream.
                InputStream[] zipBuffer = new InputStream[1];
                ZipInputStream zos = new ZipInputStream( stream )
                {
                    {
                        zipBuffer[0] = in;
                    }
                };
                zos.getNextEntry();

                // The zip-backed object stream reads the image data. The second getNextEntry()
                // moves it to the "colormodel" entry.
                ObjectInputStream zipStream = new ObjectStreams.CacheObjectInputStream( zos );
                raster = RasterSerializer.readRaster( zipStream );

                zos.getNextEntry();

                colorModel = ColorModelSerializer.readColorModel( zipStream );
                zos.closeEntry();
                formatStream = zipBuffer[0];
            }
            else
            {
                raster = RasterSerializer.readRaster( stream );
                colorModel = ColorModelSerializer.readColorModel( stream );
            }

            // The premultiplied state is taken from the restored color model so that it matches
            // the raster.
            image = new BufferedImage( colorModel, raster, colorModel.isAlphaPremultiplied(), null );
        }
        else
        {
            int length = stream.readInt();
            // A negative first int is the type marker, e.g. -2 gives type 2. The real length
            // follows it.
            if( length < 0 )
            {
                // fix the type of the buffered image
                imageType = Math.abs( length );
                length = stream.readInt();
            }
            // A length of 0 yields an empty array, which counts as no image data for the
            // constructor checks.
            rawData = new byte[length];
            stream.readFully( rawData );
        }
        // Streams that end after the image data are accepted and leave originalFormat null.
        if( formatStream.available() > 0 )
        {
            String format = new DataInputStream( formatStream ).readUTF();
            originalFormat = StringFunctions.isEmpty( format ) ? null : format;
        }
    }

    /**
     * Returns the raw data of the image. It will never be null. Note: additional requests
     * for raw data are cheep as they may contain data from the original source.
     *
     * @return The byte array
     * @throws IllegalStateException if serialization of the image fail
     */
    public byte[] getRawData() throws IllegalStateException
    {
        // Encodes only once; the result is kept and returned on later calls.
        if( rawData == null )
        {
            // Many image formats have no capability for alpha. So images with 4 bands or alpha are written as PNG,
            // all others as JPEG.
            RenderedImage renderedImage;
            if( this.image instanceof RenderedImage )
            {
                renderedImage = ((RenderedImage)this.image);
            }
            else
            {
                // Non-rendered images are drawn into ARGB first. Since that type has alpha, they
                // always take the PNG path below.
                BufferedImage b = new BufferedImage( this.image.getWidth( null ), this.image.getHeight( null ), BufferedImage.TYPE_INT_ARGB );
                Graphics g = b.getGraphics();
                g.drawImage( this.image, 0, 0, null );
                g.dispose();

                renderedImage = b;
            }

            FastByteArrayOutputStream output = new FastByteArrayOutputStream();

            boolean success = true;
            int numBands = renderedImage.getSampleModel().getNumBands();
            try
            {
                // A fourth band or an alpha channel selects PNG, so transparency is not lost to
                // JPEG.
                if( numBands == 4 || renderedImage.getColorModel().hasAlpha() )
                {
                    success = ImageIO.write( renderedImage, "png", new MemoryCacheImageOutputStream( output ) );
                }
                else
                {
                    writeJpeg( renderedImage, output );
                }
            }
            catch( IOException cannotCreateOutputStream )
            {
                // An I/O failure is handled like a missing writer and leads to the retry below.
                success = false;
            }

            // Retry once after redrawing into a plain INT type. Failure of this second attempt is
            // reported as IllegalStateException.
            if( !success )
            {
                // Try to convert the image to an alternative format and try this one as well
                BufferedImage bufferedImage = new BufferedImage(
                        renderedImage.getWidth(),
                        renderedImage.getHeight(),
                        numBands == 4
                                ? BufferedImage.TYPE_INT_ARGB
                                : BufferedImage.TYPE_INT_RGB );

                Graphics g = bufferedImage.getGraphics();
                g.drawImage( (Image)renderedImage, 0, 0, null );
                g.dispose();

                success = true;
                try
                {
                    if( numBands == 4 )
                    {
                        success = ImageIO.write( bufferedImage, "png",
                            new MemoryCacheImageOutputStream( output ) );
                    }
                    else
                    {
                        writeJpeg( bufferedImage, output );
                    }
                }
                catch( IOException cannotCreateOutputStream )
                {
                    throw new IllegalStateException( cannotCreateOutputStream );
                }

                if( !success )
                {
                    throw new IllegalStateException( "Unable to write image '"
                        + renderedImage + "', most likely an approriate writer SPI is missing." );
                }
            }
            rawData = output.toByteArray();
            // The estimate now has to count the raw bytes as well.
            cachedSize = 0;
        }
        return rawData;
    }

    /**
     * {@return true if raw data exist and {@link #getRawData()} do not execute a conversion}
     */
    public boolean hasRawData()
    {
        return rawData != null;
    }

    /**
     * {@return a hash to compare the image content and only if this do not cause a conversion of the image.
     * If kind of image is not supported then null is returned. This is equals for buffered image if serialization
     * content is used for the hash}
     */
    public Long getContentHashCode()
    {
        // Raw data is hashed directly. Equal images stored once as raw bytes and once as raster
        // give different hashes.
        if( rawData != null )
        {
            return ((long)Arrays.hashCode( rawData ));
        }
        if( image == null )
        {
            return null;
        }
        // Uses the same 1,000,000-pixel limit as the zip decision in writeObject.
        if( image.getWidth( null ) * image.getHeight( null ) > 1000000 )
        {
            // do not support content-has with very large images
            return null;
        }
        Image image = this.image;
        if( !isRawSerializable( image ) )
        {
            boolean withAlpha = true;
            if( image instanceof BufferedImage )
            {
                withAlpha = ((BufferedImage)image).getColorModel().hasAlpha();
            }
            // getWidth() and getHeight() go through getBufferedImage(), which may convert
            // this.image as a side effect.
            BufferedImage bufferedImage = new BufferedImage( getWidth(), getHeight(),
                withAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_3BYTE_BGR );

            if( image instanceof BufferedImage )
            {
                copyPixels( (BufferedImage)image, bufferedImage );
            }
            else
            {
                Graphics g = bufferedImage.getGraphics();
                g.drawImage( getImage(), 0, 0, null );
                g.dispose();
            }
            image = bufferedImage;
        }

        // The hash covers the same raster and color model bytes that writeObject stores
        // uncompressed.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try
        {
            ObjectOutputStream oos = new ObjectOutputStream( output );
            BufferedImage bufferedImage = (BufferedImage)image;
            RasterSerializer.writeRaster( bufferedImage.getRaster(), oos );
            ColorModelSerializer.writeColorModel( bufferedImage.getColorModel(), oos );
            oos.flush();
        }
        catch( IOException ex )
        {
            return null;
        }
        // Only a 32-bit hash widened to long, so different contents can collide.
        return  ((long)Arrays.hashCode( output.toByteArray() ));
    }

    private void writeJpeg( RenderedImage renderedImage, OutputStream output )
        throws IOException
    {
        // Takes the first registered JPEG writer.
        ImageWriter writer = ImageIO.getImageWritersByFormatName( "jpg" ).next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode( ImageWriteParam.MODE_EXPLICIT );
        // Explicit mode is required, otherwise the quality of 0.9 would not take effect.
        param.setCompressionQuality( 0.9f );
        writer.setOutput( new MemoryCacheImageOutputStream( output ) );
        writer.write( null, new IIOImage( renderedImage, null, null ), param );
        writer.dispose();
    }

    /**
     * Returns the image, loading it from the raw data if needed.
     *
     * @return the image
     * @throws IllegalStateException if the raw data can not be read
     */
    public Image getImage() throws IllegalStateException
    {
        // Double-checked: the unlocked test avoids the lock once an image exists, and the test
        // inside keeps two threads from both decoding.
        if( image == null )
        {
            synchronized( this )
            {
                if( image != null )
                {
                    return image;
                }
                try
                {
                    // The URL is never contacted. The custom handler answers every connection from
                    // rawData, which lets the Toolkit decode the bytes.
                    Image newImage = Toolkit.getDefaultToolkit().createImage( new URL( "http", "localhost", 9900,
                        "/someImage", new URLStreamHandler()
                        {

                            @Override
                            protected URLConnection openConnection( URL u ) throws IOException
                            {
                                return new URLConnection( u )
                                {

                                    @Override
                                    public void connect() throws IOException
                                    {
                                        // not used
                                    }

                                    /**
                                     * {@inheritDoc}
                                     */
                                    @Override
                                    public InputStream getInputStream() throws IOException
                                    {
                                        return new ByteArrayInputStream( rawData );
                                    }
                                };
                            }
                        } ) );
                    MediaTracker tracker = new MediaTracker( observerPanel );
                    tracker.addImage( newImage, 0 );
                    long time = System.currentTimeMillis();
                    // Waits at most 5000 ms for decoding.
                    tracker.waitForAll( 5000 );
                    if( tracker.isErrorAny() )
                    {
                        try
                        {
                            // ImageIO is the fallback when the Toolkit reports an error.
                            // ImageIO.read returns null when no reader fits, and
                            // getBufferedImage() then reports that the data cannot be parsed.
                            newImage = ImageIO.read( new FastByteArrayInputStream( rawData ) );
                        }
                        catch( IOException ex )
                        {
                            time = System.currentTimeMillis() - time;
                            image = null;
                            String bytes = "";
                            // Up to 16 leading bytes are added to the message, and only when debug
                            // logging is on.
                            if( rawData.length > 0 && LogManager.getApplicationLogger().isDebug() )
                            {
                                StringBuilder builder = new StringBuilder();
                                for( int i = 0; i < Math.min( 16, rawData.length ); i++ )
                                {
                                    long ip1 = rawData[i];
                                    builder.append( Integer.toHexString( (int)ip1 ) + "(" + (char)ip1 + ") " );
                                }
                                bytes = builder.toString();
                            }
                            throw new IllegalStateException( "Image data can not be read. Read time was " + time + "ms, " + rawData.length + " bytes in buffer" + (bytes.length() > 0 ? ": " + bytes : "") );
                        }
                    }
                    image = newImage;
                }
                catch( MalformedURLException ex )
                {
                    throw new IllegalStateException( ex );
                }
                catch( InterruptedException ex )
                {
                    throw new IllegalStateException( ex );
                }
                cachedSize = 0;
            }
        }
        return image;
    }

    /**
     * Returns the image as buffered image, converting it if needed.
     *
     * @return the buffered image
     */
    public BufferedImage getBufferedImage()
    {
        // Fast path without locking when the image is already a BufferedImage.
        if( image instanceof BufferedImage )
        {
            return ((BufferedImage)image);
        }
        else
        {
            if( image == null && rawData == null )
            {
                throw new NullPointerException( "There is no image data" );
            }
            getImage();
            if( image == null )
            {
                throw new NullPointerException( "Cannot parse image data for " + getPersistenceKey() );
            }
            synchronized( this )
            {
                // test again inside sync second thread
                if( image instanceof BufferedImage )
                {
                    return ((BufferedImage)image);
                }
                // Uses the type restored from the stream if there is one, otherwise ARGB.
                int imageType = BufferedImage.TYPE_INT_ARGB;
                if( this.imageType >= 0 )
                {
                    imageType = this.imageType;
                }
                BufferedImage bufferedImage = new BufferedImage( image.getWidth( null ),
                    image.getHeight( null ), imageType );
                Graphics g = bufferedImage.getGraphics();
                g.drawImage( image, 0, 0, null );
                g.dispose();
                image = bufferedImage;
                cachedSize = 0;
            }
        }
        return (BufferedImage)image;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSizeInMemory()
    {
        // Returns the cached value. 0 forces a recomputation.
        if( cachedSize > 0 )
        {
            return cachedSize;
        }
        // Rough estimate. Example: a 100x100 TYPE_INT_ARGB image gives 628 + 864 + 187 + 1*4 +
        // 10000*4 + 408 = 42091, plus 24 + length when raw data is held as well.
        int size = 628;
        size += 864;
        if( image != null )
        {
            size += 187;
            if( image instanceof BufferedImage )
            {
                WritableRaster raster = ((BufferedImage)image).getRaster();
                DataBuffer buffer = raster.getDataBuffer();
                int sizeScale = 1;
                switch( buffer.getDataType() )
                {
                    case DataBuffer.TYPE_BYTE:
                        sizeScale = 1;
                        break;
                    case DataBuffer.TYPE_DOUBLE:
                        sizeScale = 8;
                        break;
                    case DataBuffer.TYPE_FLOAT:
                        sizeScale = 4;
                        break;
                    case DataBuffer.TYPE_INT:
                        sizeScale = 4;
                        break;
                    case DataBuffer.TYPE_SHORT:
                        sizeScale = 2;
                        break;
                    case DataBuffer.TYPE_UNDEFINED:
                        break;
                    default:
                        break;
                }
                size += raster.getNumDataElements() * sizeScale;
                size += buffer.getSize() * sizeScale;
                size += 12 * 34;
            }
            else
            {
                // only a estimation, has no good source
                size += getWidth() * getHeight() * getColorModel().getNumComponents();
            }
        }
        if( rawData != null )
        {
            size += 24 + rawData.length;
        }
        cachedSize = size;
        return size;
    }

    @Override
    public int getWidth( ImageObserver observer )
    {
        return getBufferedImage().getWidth( observer );
    }

    @Override
    public int getHeight( ImageObserver observer )
    {
        return getBufferedImage().getHeight( observer );
    }

    @Override
    public ImageProducer getSource()
    {
        return getBufferedImage().getSource();
    }

    @Override
    public Graphics getGraphics()
    {
        // Always throws, although createGraphics() is delegated.
        throw new IllegalStateException( "Not supported call for this immutable image" );
    }

    @Override
    public Object getProperty( String name, ImageObserver observer )
    {
        return getBufferedImage().getProperty( name, observer );
    }

    /**
     * {@return the persistence key or null}
     */
    public @Nullable PersistenceKey getPersistenceKey()
    {
        return persistenceKey;
    }

    /**
     * Sets the persistence key.
     *
     * @param key the key, can be null
     */
    public void setPersistenceKey( @Nullable PersistenceKey key )
    {
        persistenceKey = key;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ImageSerializer getSerializer()
    {
        // Settles the image into a raster-serializable form before the serializer uses it, and
        // clears needsConversion.
        ensureBufferedImage();
        return serializer;
    }

    /**
     *
     * {@return the original format of the image or null if this cannot be detected}
     */
    public @Nullable String getOriginalFormat()
    {
        return originalFormat;
    }
}
