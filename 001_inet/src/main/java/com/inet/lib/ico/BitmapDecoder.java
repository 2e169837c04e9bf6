/*
 * Turns the pixel data of an uncompressed DIB into a BufferedImage. decode reads a palette for bit
 * depths of 8 or less and hands off to decodeIndexed, which picks a routine for 1, 4, 8, 24 or 32
 * bits per pixel. For decode the stream must be positioned right after the header, and for
 * decodeIndexed at the pixel data. Each routine walks rows from the last image row up to row 0,
 * because rows are stored bottom-up, and consumes the padding that aligns every row to four bytes.
 * Palette depths build an IndexColorModel; 24 and 32 bits write color and alpha samples directly.
 */
package com.inet.lib.ico;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;

/**
 * Decode a DIB bitmap (Packed Device Independent)
 */
public class BitmapDecoder {
    /**
     * Bit 0 is the most significant bit of the byte: for 0xA0, bit 0 gives 1, bit 1 gives 0 and
     * bit 2 gives 1.
     */
    private static int bitAt( int pixelData, int bit ) {
        int shift = 7 - bit;
        int mask = 0x01 << shift;
        int maskedData = pixelData & mask;
        int returnedBit = maskedData >> shift;
        return returnedBit;
    }

    /**
     * Nibble 0 is the high half and nibble 1 the low half: for 0xAB they give 0xA and 0xB.
     */
    private static int nibbleAt( int pixelData, int nibble ) {
        int shift = 4 * ( 1 - nibble );
        int mask = 0x0F << shift;
        int maskedData = pixelData & mask;
        int returnedNibble = maskedData >> shift;
        return returnedNibble;
    }

    /**
     * Splits the palette into the parallel red, green and blue arrays that IndexColorModel takes.
     * The casts keep the low eight bits, which the color model reads back as unsigned, so 255
     * stored as -1 still means 255. The target arrays must be at least as long as colors.
     */
    private static void fillPalette( Color[] colors, byte[] r2, byte[] g2, byte[] b2 ) {
        for( int i = 0; i < colors.length; i++ ) {
            Color c = colors[i];
            r2[i] = (byte)c.getRed();
            g2[i] = (byte)c.getGreen();
            b2[i] = (byte)c.getBlue();
        }
    }

    /**
     * Decode a bitmap
     *
     * @param bmpHeader the bitmap header
     * @param in the stream to read
     * @return the bitmap
     * @throws IOException if an error occurs
     */
    public static BufferedImage decode( BitmapHeader bmpHeader, LittleEndianInputStream in ) throws IOException {
        Color[] colors = null;
        if( bmpHeader.bitCount <= 8 ) {
            // images with 8 bits per pixel or smaller have a palette
            colors = readPalette( bmpHeader, in );
        }
        // For 24 and 32 bits colors stays null, and those routines never read it.
        return decodeIndexed( bmpHeader, in, colors );
    }

    /**
     * Decode an indexed bitmap
     *
     * @param bmpHeader the bitmap header
     * @param in the stream to read
     * @param colors the color palette of the image
     * @return the bitmap
     * @throws IOException if an error occurs
     */
    public static BufferedImage decodeIndexed( BitmapHeader bmpHeader, LittleEndianInputStream in, Color[] colors )
            throws IOException {
        // Only uncompressed data is handled; compressed data or any depth other than the five
        // listed, such as 16, ends in the IOException below.
        if( bmpHeader.compression == 0 ) {
            switch( bmpHeader.bitCount ) {
                case 1:
                    return decode1Bit( bmpHeader, in, colors );
                case 4:
                    return decode4Bit( bmpHeader, in, colors );
                case 8:
                    return decode8Bit( bmpHeader, in, colors );
                case 24:
                    return decode24Bit( bmpHeader, in );
                case 32:
                    return decode32Bit( bmpHeader, in );
            }
        }
        throw new IOException( "Unrecognized bitmap format: bit count="
                + bmpHeader.bitCount + ", compression=" + bmpHeader.compression );
    }

    /**
     * Read a color palette from the stream
     *
     * @param bmpHeader the bitmap header
     * @param in the stream
     * @return the colors
     * @throws IOException if an error occurs
     */
    public static Color[] readPalette( BitmapHeader bmpHeader, LittleEndianInputStream in ) throws IOException {
        // One entry is read for every possible index, with paletteSize being 2 to the bit count,
        // so an 8-bit image consumes 256 × 4 = 1024 bytes here.
        Color[] colors = new Color[bmpHeader.paletteSize];
        for( int i = 0; i < bmpHeader.paletteSize; i++ ) {
            int b = in.readUnsignedByte();
            int g = in.readUnsignedByte();
            int r = in.readUnsignedByte();
            // each palette entry is an RGBQUAD, the fourth byte is reserved
            in.readUnsignedByte();
            // Bytes are stored as blue, green, red; they are reordered here for Color.
            Color c = new Color( r, g, b );
            colors[i] = c;
        }
        return colors;
    }

    /**
     * @param bmpHeader the bitmap header
     * @param in the stream
     * @param colors the color palette
     * @return the bitmap
     * @throws IOException if an error occurs
     */
    public static BufferedImage decode1Bit( BitmapHeader bmpHeader, LittleEndianInputStream in, Color[] colors )
            throws IOException {
        byte[] r = new byte[colors.length];
        byte[] g = new byte[colors.length];
        byte[] b = new byte[colors.length];
        fillPalette( colors, r, g, b );
        // One bit per pixel allows two entries, so the palette needs at least two colors.
        IndexColorModel colorModel = new IndexColorModel( 1, 2, r, g, b );
        BufferedImage image = new BufferedImage( bmpHeader.width, bmpHeader.height, BufferedImage.TYPE_BYTE_BINARY,
                colorModel );
        WritableRaster raster = image.getRaster();

        // number of data bytes of each row of pixels, 1 bit per pixel means 1 bit per pixel value
        int bitsPerRow = bmpHeader.width;
        // Rows are padded to whole 32-bit words: a width of 10 pixels needs 10 bits, which rounds
        // up to 32 and gives 4 bytes per row.
        if( bitsPerRow % 32 != 0 ) {
            bitsPerRow = ( bitsPerRow / 32 + 1 ) * 32;
        }
        int bytesPerRow = bitsPerRow / 8;

        // The whole padded row is read into this buffer first, so its padding is consumed along
        // with it; the buffer is reused for every row.
        int[] rowData = new int[bytesPerRow];

        for( int rowIndex = bmpHeader.height - 1; rowIndex >= 0; rowIndex-- ) {
            // read each row of pixels
            for( int i = 0; i < bytesPerRow; i++ ) {
                rowData[i] = in.readUnsignedByte();
            }

            for( int col = 0; col < bmpHeader.width; col++ ) {
                // read each pixel
                int bytePosition = col / 8;
                // Pixel 11 sits in byte 1 at bit 3, counted from the most significant bit.
                int bitPosition = col % 8;
                int palIndex = bitAt( rowData[bytePosition], bitPosition );
                raster.setSample( col, rowIndex, 0, palIndex );
            }
        }
        return image;
    }

    /**
     * @param bmpHeader the bitmap header
     * @param in the stream
     * @param colors the color palette
     * @return the bitmap
     * @throws IOException if an error occurs
     */
    public static BufferedImage decode4Bit( BitmapHeader bmpHeader, LittleEndianInputStream in, Color[] colors )
            throws IOException {
        byte[] r = new byte[colors.length];
        byte[] g = new byte[colors.length];
        byte[] b = new byte[colors.length];
        fillPalette( colors, r, g, b );
        // With 4 bits per pixel the header's palette size is 16.
        IndexColorModel colorModel = new IndexColorModel( 4, bmpHeader.paletteSize, r, g, b );
        // TYPE_BYTE_BINARY also supports 4 bits per pixel, packing two pixels per byte, so the
        // 16-color model fits it.
        BufferedImage image = new BufferedImage( bmpHeader.width, bmpHeader.height, BufferedImage.TYPE_BYTE_BINARY,
                colorModel );
        WritableRaster raster = image.getRaster();

        // number of data bytes of each row of pixels, 4 bits per pixel means 8 pixel values
        // per 32-bit integer
        int bitsPerRow = 4 * bmpHeader.width;
        // A width of 5 gives 20 bits, which rounds up to 32, so each row takes 4 bytes, of which
        // the last 1.5 are padding.
        if( bitsPerRow % 32 != 0 ) {
            bitsPerRow = ( bitsPerRow / 32 + 1 ) * 32;
        }
        int bytesPerRow = bitsPerRow / 8;

        int[] rowData = new int[bytesPerRow];

        for( int rowIndex = bmpHeader.height - 1; rowIndex >= 0; rowIndex-- ) {
            // read each row of pixels
            for( int i = 0; i < bytesPerRow; i++ ) {
                rowData[i] = in.readUnsignedByte();
            }

            for( int col = 0; col < bmpHeader.width; col++ ) {
                // read each pixel
                int bytePosition = col / 2;
                // Pixel 3, for example, is the low nibble of byte 1.
                int nibblePosition = col % 2;
                int palIndex = nibbleAt( rowData[bytePosition], nibblePosition );
                raster.setSample( col, rowIndex, 0, palIndex );
            }
        }
        return image;
    }

    /**
     * @param bmpHeader the bitmap header
     * @param in the stream
     * @param colors the color palette
     * @return the bitmap
     * @throws IOException if an error occurs
     */
    public static BufferedImage decode8Bit( BitmapHeader bmpHeader, LittleEndianInputStream in, Color[] colors )
            throws IOException {
        byte[] r = new byte[colors.length];
        byte[] g = new byte[colors.length];
        byte[] b = new byte[colors.length];
        fillPalette( colors, r, g, b );
        IndexColorModel colorModel = new IndexColorModel( 8, bmpHeader.paletteSize, r, g, b );
        BufferedImage bmpImage = new BufferedImage( bmpHeader.width, bmpHeader.height, BufferedImage.TYPE_BYTE_INDEXED,
                colorModel );
        WritableRaster raster = bmpImage.getRaster();

        // number of data bytes of each row of pixels, will be a multiple of 4 bytes
        int bytesPerRow = bmpHeader.width;
        // A width of 5 needs 5 bytes, rounded up to 8, which leaves 3 padding bytes to skip after
        // each row.
        if( bytesPerRow % 4 != 0 ) {
            bytesPerRow = ( bytesPerRow / 4 + 1 ) * 4;
        }
        int paddingBytes = bytesPerRow - bmpHeader.width;

        for( int rowIndex = bmpHeader.height - 1; rowIndex >= 0; rowIndex-- ) {
            for( int col = 0; col < bmpHeader.width; col++ ) {
                // read each palette value
                int palIndex = in.readUnsignedByte();
                raster.setSample( col, rowIndex, 0, palIndex );
            }
            // skip over any expansion bytes at the end of this row
            in.skipBytes( paddingBytes );
        }
        return bmpImage;
    }

    /**
     * @param bmpHeader the bitmap header
     * @param in the stream
     * @return the bitmap
     * @throws IOException if an error occurs
     */
    public static BufferedImage decode24Bit( BitmapHeader bmpHeader, LittleEndianInputStream in ) throws IOException {
        // TYPE_INT_RGB has three bands in red, green, blue order, matching the sample indices used
        // below.
        BufferedImage bmpImage = new BufferedImage( bmpHeader.width, bmpHeader.height, BufferedImage.TYPE_INT_RGB );
        WritableRaster raster = bmpImage.getRaster();

        // number of data bytes of each row of pixels, will be a multiple of 4 bytes
        int bytesPerRow = 3 * bmpHeader.width;
        // A width of 5 gives 15 bytes, rounded up to 16, so one padding byte follows each row.
        if( bytesPerRow % 4 != 0 ) {
            bytesPerRow = ( bytesPerRow / 4 + 1 ) * 4;
        }
        int paddingBytes = bytesPerRow - 3 * bmpHeader.width;

        for( int rowIndex = bmpHeader.height - 1; rowIndex >= 0; rowIndex-- ) {
            for( int col = 0; col < bmpHeader.width; col++ ) {
                // read each BGR value
                int b = in.readUnsignedByte();
                int g = in.readUnsignedByte();
                int r = in.readUnsignedByte();
                // Samples are written as red, green, blue, which reverses the byte order read from
                // the stream.
                raster.setSample( col, rowIndex, 0, r );
                raster.setSample( col, rowIndex, 1, g );
                raster.setSample( col, rowIndex, 2, b );
            }
            // skip over any expansion bytes at the end of this row
            in.skipBytes( paddingBytes );
        }
        return bmpImage;
    }

    /**
     * @param bmpHeader the bitmap header
     * @param in the stream
     * @return the bitmap
     * @throws IOException if an error occurs
     */
    public static BufferedImage decode32Bit( BitmapHeader bmpHeader, LittleEndianInputStream in ) throws IOException {
        // Four bytes per pixel always keep rows on a four-byte boundary, so no padding is computed
        // or skipped here.
        BufferedImage bmpImage = new BufferedImage( bmpHeader.width, bmpHeader.height,
                BufferedImage.TYPE_INT_ARGB );
        WritableRaster raster = bmpImage.getRaster();
        // The alpha raster shares the image's data, so its band 0 is the image's alpha; the three
        // color samples go through the main raster.
        WritableRaster alphaRaster = bmpImage.getAlphaRaster();

        for( int rowIndex = bmpHeader.height - 1; rowIndex >= 0; rowIndex-- ) {
            for( int col = 0; col < bmpHeader.width; col++ ) {
                // read each BGRA value
                int b = in.readUnsignedByte();
                int g = in.readUnsignedByte();
                int r = in.readUnsignedByte();
                int a = in.readUnsignedByte();
                raster.setSample( col, rowIndex, 0, r );
                raster.setSample( col, rowIndex, 1, g );
                raster.setSample( col, rowIndex, 2, b );
                alphaRaster.setSample( col, rowIndex, 0, a );
            }
        }
        return bmpImage;
    }
}
