/*
 * Writes a parentless Raster to an ObjectOutputStream as a fixed sequence of ints and arrays, and
 * rebuilds a WritableRaster from that same sequence. Two private enums map exact DataBuffer and
 * SampleModel classes to ordinals, which are written as type tags. isSupportedRaster runs the same
 * checks as writeRaster but returns false instead of throwing, so callers can test a raster before
 * writing it. The stream holds bounds, translation, the buffer tag, offsets, bank data, the sample
 * model tag, width, height, data type and then fields specific to the model, and readRaster must
 * consume them in exactly that order.
 */
package com.inet.cache.image;

import java.awt.Point;
import java.awt.image.BandedSampleModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Util to serialize a {@link Raster}.
 */
public class RasterSerializer
{

    /**
     * Constants that stores the serializable types of the {@link SampleModel}.
     */
    private enum SampleModelType
    {
        /**
         * The ordinals of these constants are the tags stored in the stream, so their order is
         * part of the stored format: reordering or inserting constants makes earlier data read
         * back as a different sample model. Classes are matched exactly, so
         * PixelInterleavedSampleModel and BandedSampleModel get their own tags even though both
         * extend ComponentSampleModel.
         */
        ComponentSample( ComponentSampleModel.class ), //
        BandedSample( BandedSampleModel.class ), //
        PixelInterleaved( PixelInterleavedSampleModel.class ), //
        MultiPixel( MultiPixelPackedSampleModel.class ), //
        SinglePixel( SinglePixelPackedSampleModel.class ); //

        /**
         * Compared with == in isSupportedRaster and writeRaster, so any subclass not listed here
         * is rejected rather than treated as its parent class.
         */
        private Class<?> modelClass;

        private SampleModelType( Class<?> modelClass )
        {
            this.modelClass = modelClass;
        }
    }

    /**
     * Constants that stores the serializable types of the {@link DataBuffer}.
     */
    private enum DataBufferType
    {
        /**
         * As with the sample model tags, writeRaster stores the ordinal and readRaster uses it as
         * an array index, so the order must stay fixed; each constant needs a matching case in
         * both switches.
         */
        type_byte( DataBufferByte.class ), //
        type_int( DataBufferInt.class ), //
        type_float( DataBufferFloat.class ), //
        type_double( DataBufferDouble.class ), //
        type_short( DataBufferShort.class ), //
        type_ushport( DataBufferUShort.class ); //

        private Class<?> bufferClass;

        private DataBufferType( Class<?> bufferClass )
        {
            this.bufferClass = bufferClass;
        }
    }

    /**
     * Check if the given raster supports serialization
     *
     * @param raster the raster to test
     * @return true, if serialization is supported
     */
    public static boolean isSupportedRaster( Raster raster )
    {
        // The raster must not be null. The checks and their order mirror writeRaster, and this
        // returns false wherever writeRaster would throw NotSerializableException.
        if( raster.getParent() != null )
        {
            return false;
        }
        DataBuffer dataBuffer = raster.getDataBuffer();
        DataBufferType type = null;
        for( DataBufferType value : DataBufferType.values() )
        {
            // Exact class identity, not instanceof, so a subclass of a listed buffer class is
            // unsupported.
            if( value.bufferClass == dataBuffer.getClass() )
            {
                type = value;
                break;
            }
        }
        if( type == null )
        {
            return false;
        }
        SampleModel sampleModel = raster.getSampleModel();
        SampleModelType sampleModelType = null;
        for( SampleModelType value : SampleModelType.values() )
        {
            if( sampleModel.getClass() == value.modelClass )
            {
                sampleModelType = value;
                break;
            }
        }
        if( sampleModelType == null )
        {
            return false;
        }
        // Reached only when the raster has no parent and both its buffer class and its sample
        // model class are listed in the enums.
        return true;
    }

    /**
     * Write the raster to the stream
     *
     * @param raster the raster to serialize
     * @param outputStream the stream for serialization
     * @throws IOException if writing to the stream fails
     * @throws NotSerializableException if the raster could not be serialized.
     */
    public static void writeRaster( Raster raster, ObjectOutputStream outputStream ) throws IOException, NotSerializableException
    {
        // All validation happens before the first write, so a rejected raster leaves nothing
        // partial in the stream.
        if( raster.getParent() != null )
        {
            throw new NotSerializableException( "Raster with parent is not supported" );
        }
        DataBuffer dataBuffer = raster.getDataBuffer();
        DataBufferType type = null;
        for( DataBufferType value : DataBufferType.values() )
        {
            if( value.bufferClass == dataBuffer.getClass() )
            {
                type = value;
                break;
            }
        }
        if( type == null )
        {
            throw new NotSerializableException( "DataBuffer of type '" + dataBuffer.getClass() + "' is not supported" );
        }
        SampleModel sampleModel = raster.getSampleModel();
        SampleModelType sampleModelType = null;
        for( SampleModelType value : SampleModelType.values() )
        {
            if( sampleModel.getClass() == value.modelClass )
            {
                sampleModelType = value;
                break;
            }
        }
        if( sampleModelType == null )
        {
            throw new NotSerializableException( "SampleModel of type '" + sampleModel.getClass() + "' is not supported" );
        }
        // The first four values are stored but readRaster reads and discards them; only the
        // translation below affects the rebuilt raster.
        outputStream.writeInt( raster.getMinX() );
        outputStream.writeInt( raster.getMinY() );
        outputStream.writeInt( raster.getWidth() );
        outputStream.writeInt( raster.getHeight() );
        outputStream.writeInt( raster.getSampleModelTranslateX() );
        outputStream.writeInt( raster.getSampleModelTranslateY() );
        // The buffer section is the tag, then the offsets array, then all banks as one
        // two-dimensional array written with writeObject.
        outputStream.writeInt( type.ordinal() );
        outputStream.writeObject( dataBuffer.getOffsets() );
        // Each case writes the whole array of banks. readRaster takes the buffer size from the
        // length of the first bank, so every case here must write at least one bank.
        switch( type )
        {
            case type_byte:
                outputStream.writeObject( ((DataBufferByte)dataBuffer).getBankData() );
                break;
            case type_int:
                outputStream.writeObject( ((DataBufferInt)dataBuffer).getBankData() );
                break;
            case type_float:
                outputStream.writeObject( ((DataBufferFloat)dataBuffer).getBankData() );
                break;
            case type_double:
                outputStream.writeObject( ((DataBufferDouble)dataBuffer).getBankData() );
                break;
            case type_short:
                outputStream.writeObject( ((DataBufferShort)dataBuffer).getBankData() );
                break;
            case type_ushport:
                outputStream.writeObject( ((DataBufferUShort)dataBuffer).getBankData() );
                break;
        }
        // The sample model section is the tag, width, height and data type, then per-type fields
        // in exactly the order the matching case in readRaster reads them.
        outputStream.writeInt( sampleModelType.ordinal() );
        outputStream.writeInt( sampleModel.getWidth() );
        outputStream.writeInt( sampleModel.getHeight() );
        outputStream.writeInt( sampleModel.getDataType() );
        switch( sampleModelType )
        {
            // No pixel stride is written for the banded model because its constructor in
            // readRaster takes none.
            case BandedSample:
                BandedSampleModel bandedSampleModel = (BandedSampleModel)sampleModel;
                outputStream.writeInt( bandedSampleModel.getScanlineStride() );
                outputStream.writeObject( bandedSampleModel.getBankIndices() );
                outputStream.writeObject( bandedSampleModel.getBandOffsets() );
                break;
            case ComponentSample:
                ComponentSampleModel componentSampleModel = (ComponentSampleModel)sampleModel;
                outputStream.writeInt( componentSampleModel.getPixelStride() );
                outputStream.writeInt( componentSampleModel.getScanlineStride() );
                outputStream.writeObject( componentSampleModel.getBankIndices() );
                outputStream.writeObject( componentSampleModel.getBandOffsets() );
                break;
            case PixelInterleaved:
                PixelInterleavedSampleModel pixelInterleavedSampleModel = (PixelInterleavedSampleModel)sampleModel;
                outputStream.writeInt( pixelInterleavedSampleModel.getPixelStride() );
                outputStream.writeInt( pixelInterleavedSampleModel.getScanlineStride() );
                outputStream.writeObject( pixelInterleavedSampleModel.getBandOffsets() );
                break;
            case MultiPixel:
                MultiPixelPackedSampleModel multiPixelPackedSampleModel = (MultiPixelPackedSampleModel)sampleModel;
                outputStream.writeInt( multiPixelPackedSampleModel.getPixelBitStride() );
                outputStream.writeInt( multiPixelPackedSampleModel.getScanlineStride() );
                outputStream.writeInt( multiPixelPackedSampleModel.getDataBitOffset() );
                break;
            case SinglePixel:
                SinglePixelPackedSampleModel singlePixelPackedSampleModel = (SinglePixelPackedSampleModel)sampleModel;
                // The masks are written before the stride, which is the reverse of the other
                // cases; readRaster reads them in this same order.
                outputStream.writeObject( singlePixelPackedSampleModel.getBitMasks() );
                outputStream.writeInt( singlePixelPackedSampleModel.getScanlineStride() );
                break;
        }
    }

    /**
     * Reads the raster from the stream.
     *
     * @param inputStream the stream for deserialization
     * @return the raster
     * @throws IOException if reading from the stream fails
     * @throws ClassNotFoundException if an class from within the serialized form
     *             cannot be found for deserialization.
     */
    public static WritableRaster readRaster( ObjectInputStream inputStream ) throws IOException, ClassNotFoundException
    {
        // minX, minY, width and height are not needed to rebuild the raster
        inputStream.readInt();
        inputStream.readInt();
        inputStream.readInt();
        inputStream.readInt();

        // The stored translation becomes the location passed to createWritableRaster, which sets
        // the origin of the rebuilt raster.
        int translateX = inputStream.readInt();
        int translateY = inputStream.readInt();
        // The tag indexes values(), so a number outside 0 to 5 throws
        // ArrayIndexOutOfBoundsException instead of a stream error.
        DataBufferType type = DataBufferType.values()[inputStream.readInt()];
        DataBuffer dataBuffer = null;
        int[] offsets = (int[])inputStream.readObject();
        switch( type )
        {
            case type_byte:
                byte[][] byteData = (byte[][])inputStream.readObject();
                // The buffer size comes from the first bank. For example, one bank of 5000 bytes
                // gives a DataBufferByte of size 5000 with the stored offsets; an outer array with
                // no banks fails here with an index exception.
                dataBuffer = new DataBufferByte( byteData, byteData[0].length, offsets );
                break;
            case type_int:
                int[][] intData = (int[][])inputStream.readObject();
                dataBuffer = new DataBufferInt( intData, intData[0].length, offsets );
                break;
            case type_float:
                float[][] floatData = (float[][])inputStream.readObject();
                dataBuffer = new DataBufferFloat( floatData, floatData[0].length, offsets );
                break;
            case type_double:
                double[][] doubleData = (double[][])inputStream.readObject();
                dataBuffer = new DataBufferDouble( doubleData, doubleData[0].length, offsets );
                break;
            case type_short:
                short[][] shortData = (short[][])inputStream.readObject();
                dataBuffer = new DataBufferShort( shortData, shortData[0].length, offsets );
                break;
            case type_ushport:
                // Unsigned short data goes through the stream as short[][] in both directions;
                // only the DataBufferUShort wrapper marks it as unsigned.
                short[][] ushortData = (short[][])inputStream.readObject();
                dataBuffer = new DataBufferUShort( ushortData, ushortData[0].length, offsets );
                break;
        }
        // Same range rule as the buffer tag: an ordinal outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException.
        SampleModelType sampleModelType = SampleModelType.values()[inputStream.readInt()];
        int width = inputStream.readInt();
        int height = inputStream.readInt();
        int dataType = inputStream.readInt();
        SampleModel sampleModel = null;
        switch( sampleModelType )
        {
            case BandedSample:
                // The locals declared in this first case share the switch scope and are reassigned
                // by later cases, so moving or removing this case means moving the declarations as
                // well.
                int scanlineStride = inputStream.readInt();
                int[] bankIndices = (int[])inputStream.readObject();
                int[] bandOffsets = (int[])inputStream.readObject();
                sampleModel = new BandedSampleModel( dataType, width, height, scanlineStride, bankIndices, bandOffsets );
                break;
            case ComponentSample:
                int pixelStride = inputStream.readInt();
                scanlineStride = inputStream.readInt();
                bankIndices = (int[])inputStream.readObject();
                bandOffsets = (int[])inputStream.readObject();
                sampleModel = new ComponentSampleModel( dataType, width, height, pixelStride, scanlineStride, bankIndices, bandOffsets );
                break;
            case PixelInterleaved:
                pixelStride = inputStream.readInt();
                scanlineStride = inputStream.readInt();
                bandOffsets = (int[])inputStream.readObject();
                sampleModel = new PixelInterleavedSampleModel( dataType, width, height, pixelStride, scanlineStride, bandOffsets );
                break;
            case MultiPixel:
                // For a packed model the bit stride sets how many bits one pixel takes within a
                // data element, and the data bit offset sets where the first pixel starts.
                int pixelBitStride = inputStream.readInt();
                scanlineStride = inputStream.readInt();
                int dataBitOffset = inputStream.readInt();
                sampleModel = new MultiPixelPackedSampleModel( dataType, width, height, pixelBitStride, scanlineStride, dataBitOffset );
                break;
            case SinglePixel:
                int[] bitMasks = (int[])inputStream.readObject();
                scanlineStride = inputStream.readInt();
                sampleModel = new SinglePixelPackedSampleModel( dataType, width, height, scanlineStride, bitMasks );
                break;
        }
        // The buffer and sample model read above are joined into a new WritableRaster that has no
        // parent, matching the only kind of raster writeRaster accepts.
        return Raster.createWritableRaster( sampleModel, dataBuffer, new Point( translateX, translateY ) );
    }
}
