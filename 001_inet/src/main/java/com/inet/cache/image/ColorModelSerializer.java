package com.inet.cache.image;

import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.io.Externalizable;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Util to serialize a {@link ColorModel}.
 */
public class ColorModelSerializer
{

    /**
     * Constants that stores the serializable color model classes. The ordinal is written to the stream to mark the
     * type of the serialized form.
     */
    private enum ColorModelType
    {
        /**
         * The ordinal of each constant is the type marker in the stream, so new constants may only
         * be appended. Reordering or removing one makes data written earlier read back as a
         * different model.
         */
        component( ComponentColorModel.class ), //
        index( IndexColorModel.class ), //
        direct( DirectColorModel.class ), //
        serializable( Serializable.class );

        private Class<?> modelClass;

        private ColorModelType( Class<?> modelClass )
        {
            this.modelClass = modelClass;
        }
    }

    /**
     * Check if the given color model supports serialization
     *
     * @param colorModel the color model to test
     * @return true, if serialization is supported
     */
    public static boolean isSerializable( ColorModel colorModel )
    {
        if( colorModel == null )
        {
            return false;
        }
        if( colorModel instanceof Serializable || colorModel instanceof Externalizable )
        {
            return true;
        }
        // Matching is by exact class, so subclasses of the three AWT models are rejected. The
        // serializable entry never matches here, because no object's class equals the interface;
        // such models were already accepted above.
        for( ColorModelType type : ColorModelType.values() )
        {
            if( colorModel.getClass() == type.modelClass )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Write the color model to the stream
     *
     * @param colorModel the color model to serialize
     * @param outputStream the stream for serialization
     * @throws IOException if writing to the stream fails
     * @throws NotSerializableException if the color model could not be
     *             serialized.
     */
    public static void writeColorModel( ColorModel colorModel, ObjectOutputStream outputStream ) throws IOException, NotSerializableException
    {
        if( colorModel == null )
        {
            throw new NotSerializableException( "A null-ColorModel cannot be serialized" );
        }
        // Models that serialize themselves are written whole after the marker, and readColorModel
        // returns them without reading the field header.
        if( colorModel instanceof Serializable || colorModel instanceof Externalizable )
        {
            outputStream.writeInt( ColorModelType.serializable.ordinal() );
            outputStream.writeObject( colorModel );
            return;
        }
        ColorModelType type = null;
        for( ColorModelType value : ColorModelType.values() )
        {
            if( colorModel.getClass() == value.modelClass )
            {
                type = value;
                break;
            }
        }
        if( type == null )
        {
            throw new NotSerializableException( "ColorModel '" + colorModel.getClass() + "' cannot be serialized" );
        }
        // The header from the marker to the color space is written for every field-by-field type.
        // Its order must match readColorModel exactly.
        outputStream.writeInt( type.ordinal() );
        outputStream.writeInt( colorModel.getPixelSize() );
        outputStream.writeObject( colorModel.getComponentSize() );
        outputStream.writeBoolean( colorModel.hasAlpha() );
        outputStream.writeBoolean( colorModel.isAlphaPremultiplied() );
        outputStream.writeInt( colorModel.getTransparency() );
        outputStream.writeInt( colorModel.getTransferType() );
        outputStream.writeObject( colorModel.getColorSpace() );
        switch( type )
        {
            case index:
                IndexColorModel indexColorModel = (IndexColorModel)colorModel;
                // The map size is written before the table. The transparent pixel is -1 when the
                // map has none.
                int length = indexColorModel.getMapSize();
                int[] rgb = new int[length];
                indexColorModel.getRGBs( rgb );
                outputStream.writeInt( length );
                outputStream.writeObject( rgb );
                outputStream.writeInt( indexColorModel.getTransparentPixel() );
                break;
            case direct:
                DirectColorModel directColorModel = (DirectColorModel)colorModel;
                outputStream.writeInt( directColorModel.getRedMask() );
                outputStream.writeInt( directColorModel.getGreenMask() );
                outputStream.writeInt( directColorModel.getBlueMask() );
                outputStream.writeInt( directColorModel.getAlphaMask() );
                break;
            case component:
                break;
            default:
                break;
        }
    }

    /**
     * Reads the color model from the stream.
     *
     * @param inputStream the stream for deserialization
     * @return the color model
     * @throws IOException if reading from the stream fails
     * @throws ClassNotFoundException if an class from within the serialized form
     *             cannot be found for deserialization.
     */
    public static ColorModel readColorModel( ObjectInputStream inputStream ) throws IOException, ClassNotFoundException
    {
        // An unknown marker throws ArrayIndexOutOfBoundsException before anything else is read.
        ColorModelType type = ColorModelType.values()[inputStream.readInt()];
        if( type == ColorModelType.serializable )
        {
            return (ColorModel)inputStream.readObject();
        }
        // The whole common header is consumed even where a type uses only part of it. This keeps
        // the type-specific fields that follow at the right stream position.
        int pixelSize = inputStream.readInt();
        int[] componentSizes = (int[])inputStream.readObject();
        boolean hasAlpha = inputStream.readBoolean();
        boolean alphaPremultiplied = inputStream.readBoolean();
        int transparency = inputStream.readInt();
        int transferType = inputStream.readInt();
        ColorSpace colorSpace = (ColorSpace)inputStream.readObject();
        switch( type )
        {
            case component:
                // Bit sizes are derived from the transfer type here; the component sizes read
                // above are not used.
                return new ComponentColorModel( colorSpace, hasAlpha, alphaPremultiplied, transparency, transferType );
            case index:
                int length = inputStream.readInt();
                int[] rgb = (int[])inputStream.readObject();
                int trans = inputStream.readInt();
                // The table starts at index 0, and pixelSize becomes the bit depth. The color
                // space, transparency and premultiplied flag read above are not passed on.
                return new IndexColorModel( pixelSize, length, rgb, 0, hasAlpha, trans, transferType );
            case direct:
                int rMask = inputStream.readInt();
                int gMask = inputStream.readInt();
                int bMask = inputStream.readInt();
                int aMask = inputStream.readInt();
                return new DirectColorModel( colorSpace, pixelSize, rMask, gMask, bMask, aMask, alphaPremultiplied, transferType );
            case serializable:
                break;
            default:
                break;
        }
        return null;
    }
}
