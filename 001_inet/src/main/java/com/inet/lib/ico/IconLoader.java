/*
 * Decodes every image of an ICO file into a BufferedImage. readImages loads the whole file, checks
 * the type word of the header, reads the directory through IconDirectoryEntry, and for each entry
 * passes its bytes to ImageIO when they carry the PNG letters, or otherwise to readBitmap.
 * readBitmap decodes the color rows with BitmapDecoder and then applies the AND mask rows that
 * follow them as transparency.
 */
package com.inet.lib.ico;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Reads all images of a Windows icon file (.ico). An image is either a PNG or a DIB bitmap of double height with the
 * AND mask after the colors.
 */
public class IconLoader {

    /**
     * Reads the images of an icon file.
     *
     * @param url the URL of the icon file
     * @return the images in the order of the file
     * @throws IOException if the file can't be read or has an unknown format
     */
    public static List<BufferedImage> readImages( URL url ) throws IOException {
        byte[] data;
        // The whole file is held in memory so each image can be read at the offset its directory
        // entry gives.
        try( InputStream in = url.openStream() ) {
            data = in.readAllBytes();
        }
        LittleEndianInputStream in = new LittleEndianInputStream( new ByteArrayInputStream( data ) );
        in.readLeShort(); // reserved
        // Any type word other than 1 raises "Not an icon file" before any entry is read.
        if( in.readLeShort() != 1 ) {
            throw new IOException( "Not an icon file: " + url );
        }
        int count = in.readLeShort();
        List<IconDirectoryEntry> entries = new ArrayList<>();
        for( int i = 0; i < count; i++ ) {
            entries.add( new IconDirectoryEntry( in ) );
        }
        List<BufferedImage> images = new ArrayList<>();
        for( IconDirectoryEntry entry : entries ) {
            // The stream is limited to this entry's byte count, starting at its offset.
            ByteArrayInputStream imageData = new ByteArrayInputStream( data, entry.imageOffset, entry.bytesInRes );
            // Bytes 1 to 3 must be the letters PNG; entries of 8 bytes or fewer always go to
            // readBitmap.
            if( entry.bytesInRes > 8 && data[entry.imageOffset + 1] == 'P' && data[entry.imageOffset + 2] == 'N' && data[entry.imageOffset + 3] == 'G' ) {
                images.add( ImageIO.read( imageData ) );
            } else {
                images.add( readBitmap( new LittleEndianInputStream( imageData ) ) );
            }
        }
        return images;
    }

    /**
     * Reads a DIB bitmap of an icon. The height of the header counts the colors and the AND mask; the pixels that the
     * mask sets are transparent.
     *
     * @param in the stream of the bitmap
     * @return the image
     * @throws IOException if the bitmap can't be read
     */
    private static BufferedImage readBitmap( LittleEndianInputStream in ) throws IOException {
        BitmapHeader header = new BitmapHeader( in, in.readLeInt() );
        BitmapHeader colorHeader = new BitmapHeader( header );
        // The header height covers both the color rows and the mask rows, so it is halved: an icon
        // of 32x32 stores height 64 and decodes 32 color rows.
        colorHeader.height = header.height / 2;
        BufferedImage colors = BitmapDecoder.decode( colorHeader, in );
        int width = colorHeader.width;
        int height = colorHeader.height;
        BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
        // Mask rows use 1 bit per pixel, padded to whole 32-bit words: width 16 gives (16 + 31) /
        // 32 * 4 = 4 bytes, and width 33 gives 8.
        int bytesPerRow = ( width + 31 ) / 32 * 4;
        // The mask rows run bottom-up, so the first row read belongs to the last image row.
        for( int y = height - 1; y >= 0; y-- ) {
            byte[] row = in.readNBytes( bytesPerRow );
            for( int x = 0; x < width; x++ ) {
                int argb = colors.getRGB( x, y );
                // Bit 7 of each byte is the leftmost pixel: x = 9 tests byte 1 with mask 0x40. A
                // row shortened by a truncated stream leaves its missing pixels visible.
                boolean transparent = row.length > x / 8 && ( row[x / 8] & ( 0x80 >> ( x % 8 ) ) ) != 0;
                if( transparent ) {
                    argb = 0;
                } else if( header.bitCount < 32 ) {
                    // Below 32 bits per pixel the alpha byte is forced to 0xFF; at 32 bits the
                    // decoded alpha is kept.
                    argb |= 0xFF000000;
                }
                image.setRGB( x, y, argb );
            }
        }
        return image;
    }
}
