package com.inet.cache.image;

import com.inet.cache.PersistenceKey;
import com.inet.classloader.ObjectStreams;
import com.inet.lib.util.StringFunctions;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.ZipInputStream;

import javax.annotation.Nullable;

/**
 * Read-only form of an image for the cache system.
 * <br>
 * It can only be deserialized; it must be converted to a SerializableImage before it is written.
 */
public class SerializableImagePre22 extends SinglePixelImage implements Serializable
{

    /**
     * Filled only by readObject: holds the image when the stream contains the raster form.
     */
    private transient Image image;

    /**
     * Filled only by readObject: holds the bytes when the stream contains the raw form. Stays null
     * otherwise.
     */
    private transient byte[] rawData;

    private PersistenceKey persistenceKey;

    private transient String originalFormat;

    /**
     * Reads the layout written by SerializableImage.writeObject, so both methods must change
     * together.
     */
    private void readObject( ObjectInputStream stream ) throws java.io.IOException, ClassNotFoundException
    {
        stream.defaultReadObject();
        boolean bufferedImage = stream.readBoolean();
        if( bufferedImage )
        {
            WritableRaster raster;
            ColorModel colorModel;
            boolean gzip = stream.readBoolean();

            if( gzip )
            {
                // The two zip entries are "raster" and then "colormodel", read in that order.
                ZipInputStream zos = new ZipInputStream( stream );
                zos.getNextEntry();

                stream = new ObjectStreams.CacheObjectInputStream( zos );
                raster = RasterSerializer.readRaster( stream );

                zos.getNextEntry();

                colorModel = ColorModelSerializer.readColorModel( stream );
            }
            else
            {
                raster = RasterSerializer.readRaster( stream );
                colorModel = ColorModelSerializer.readColorModel( stream );
            }

            image = new BufferedImage( colorModel, raster, colorModel.isAlphaPremultiplied(), null );

        }
        else
        {
            int length = stream.readInt();
            // A negative first int is the type marker. This class keeps no type, so only the real
            // length after it is used.
            if( length < 0 )
            {
                // skip the type of the buffered image
                length = stream.readInt();
            }
            rawData = new byte[length];
            stream.readFully( rawData );
        }
        // Streams without a trailing format leave originalFormat null, and an empty string also
        // maps to null.
        if( stream.available() > 0 )
        {
            String string = stream.readUTF();
            originalFormat = StringFunctions.isEmpty( string ) ? null : string;
        }
    }

    /**
     * Returns the raw data of the image as it was read, or null if the image was stored as raster.
     *
     * @return The byte array
     * @throws IllegalStateException never thrown here
     */
    public byte[] getRawData() throws IllegalStateException
    {
        // Returns null when the stream held the raster form.
        return rawData;
    }

    /**
     * {@return the image as it was read, or null if only raw data was stored}
     */
    public Image getImage() throws IllegalStateException
    {
        return image;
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
     *
     * {@return the original format of the image or null if this cannot be detected}
     */
    public @Nullable String getOriginalFormat()
    {
        return originalFormat;
    }

    /**
     * Writing must not be done any more
     */
    private void writeObject( ObjectOutputStream stream ) throws java.io.IOException
    {
        // Always throws, so an instance can never be written back in this layout.
        throw new IllegalStateException( "This class must never be serialized! Convert it to a SerializableImage first." );
    }

}
